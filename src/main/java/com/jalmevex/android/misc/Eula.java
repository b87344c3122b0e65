/*
 * Builds a dialog that can't be cancelled, so the only ways out are its two buttons. Accepting
 * writes a flag to private preferences and, for activities that implement
 * RedmineActivityInterface, starts synchronization. Refusing finishes the activity. This class
 * only writes the flag and never reads it back.
 */
package com.jalmevex.android.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.jalmevex.android.R;
import com.jalmevex.android.context.RedmineActivityInterface;

/**
 * The end user license agreement, shown until the user accepts it.
 */
public class Eula {

	/**
	 * This is the name of the preferences file and the next constant is the key inside it. Any
	 * code that checks acceptance must use both values.
	 */
	private static final String PREFERENCES_EULA = "eula";

	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	/**
	 * Accept stores the acceptance and lets the activity synchronize; refuse closes it.
	 */
	public static void show(final Activity _activity) {
		new AlertDialog.Builder(_activity)
				.setTitle(R.string.eula_title)
				.setMessage(R.string.eula)
				.setCancelable(false)
				.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface _dialog, int _which) {
						SharedPreferences.Editor editor = _activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE).edit();
						editor.putBoolean(PREFERENCE_EULA_ACCEPTED, true);
						// commit writes synchronously, so the flag is stored before
						// synchronization starts.
						editor.commit();
						// Other activities only see the dialog close, and nothing is synchronized
						// for them.
						if (_activity instanceof RedmineActivityInterface) {
							((RedmineActivityInterface) _activity).callbackSynchronize();
						}
					}
				})
				.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface _dialog, int _which) {
						// The flag is not written, so acceptance stays unrecorded.
						_activity.finish();
					}
				})
				.show();
	}
}
