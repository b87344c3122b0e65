package com.jalmevex.android.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jalmevex.android.R;
import com.jalmevex.android.context.RedmineActivityInterface;
import com.jalmevex.android.misc.ActivityRegistry;

/**
 * Close dialog to close redmine
 */
public class CloseDialog {

    private RedmineActivityInterface activity;

    /**
     * CloseDialog
     *
     * @param _activity RedmineActivityInterface
     */
    public CloseDialog(RedmineActivityInterface _activity) {
        // The wrapped interface provides the Android activity that hosts the dialog.
        this.activity = _activity;
    }

    /**
     * Creates dialog and shows it in screen
     */
    public void createDialog() {
        // Built and shown in one chain, and no reference to the dialog is kept. Yes ends every
        // activity held by ActivityRegistry, not only the current one. No does nothing beyond the
        // default dismiss.
        new AlertDialog.Builder(this.activity.getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.close_redmine_title)
                .setMessage(R.string.close_redmine)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    /**
                     * Closes redmine pressing yes
                     *
                     * @param _dialog DialogInterface
                     * @param _which int
                     */
                    public void onClick(DialogInterface _dialog, int _which) {
                        ActivityRegistry.finishAll();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    /**
                     * Just hides dialog if press no
                     *
                     * @param dialog DialogInterface
                     * @param which int
                     */
                    public void onClick(DialogInterface dialog, int which) {
                    /* Just hide the dialog */
                    }
                })
                .show();
    }

}
