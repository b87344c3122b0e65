/*
 * Decides at construction between running the subclass's action at once and first asking through a
 * yes/no dialog. The offline flag lives in the object returned by the context's getContext(), and
 * the yes button clears that flag before it runs the action. Subclasses only supply the action.
 */
package com.jalmevex.android.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jalmevex.android.R;
import com.jalmevex.android.context.RedmineActivityInterface;

/**
 * Runs an action that needs the server. Constructing it is enough: online the action runs at once,
 * in offline mode the user is first asked to go online, and the action runs on yes.
 */
public abstract class SyncDialog {

	/**
	 * Kept so that the yes button and subclasses, through getContext, reach the same context that
	 * was checked here.
	 */
	private RedmineActivityInterface context;

	public SyncDialog(RedmineActivityInterface _context) {
		this.context = _context;
		if (!context.getContext().isOfflineMode()) {
			// This runs inside the constructor, before the constructor returns and before any
			// field initializers of the subclass have run.
			onModeOnlineOrClickPositive();
		} else {
			new AlertDialog.Builder(context.getActivity())
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.change_to_online_title)
					.setMessage(R.string.change_to_online)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface _dialog, int _which) {
							// The mode is switched before the action runs, so the action already
							// sees online mode.
							context.getContext().setOfflineMode(false);
							onModeOnlineOrClickPositive();
						}
					})
					.setNegativeButton(R.string.no, null)
					.show();
		}
	}

	/**
	 * The action: runs online, or once the user agreed to go online.
	 */
	protected abstract void onModeOnlineOrClickPositive();

	public RedmineActivityInterface getContext() {
		return context;
	}
}
