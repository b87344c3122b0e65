/*
 * Builds a tappable text row for one attachment. On a tap it checks whether the file is already
 * stored locally for this ticket; if so it opens it with a view intent carrying the attachment's
 * content type. Otherwise it opens a SyncDialog whose positive or online path starts a download
 * task for the same ticket and attachment.
 */
package com.jalmevex.android.view;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.jalmevex.android.context.RedmineActivityInterface;
import com.jalmevex.android.dialog.SyncDialog;
import com.jalmevex.android.misc.IssueAttachmentDownloadTask;
import com.jalmevex.android.ta.beans.Issue;
import com.jalmevex.android.ta.beans.IssueAttachment;
import com.jalmevex.android.util.Util;

/**
 * One attachment row of the ticket screen: its file name. A tap opens the file once it is in the
 * attachment folder, and else downloads it there, first asking to go online in offline mode.
 */
public class IssueAttachmentView extends TextView {

	public IssueAttachmentView(final RedmineActivityInterface _activity, final Issue _issue, final IssueAttachment _attachment) {
		super(_activity.getActivity());
		setText(_attachment.getFilename());
		setPadding(10, 5, 10, 5);
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View _view) {
				// The check runs on every tap, so a file downloaded after the row was built opens
				// on the next tap.
				if (Util.isIssueAttachmentFileExists(_issue, _attachment)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The content type lets the system choose an app that can show this kind of
					// file.
					intent.setDataAndType(Uri.parse(Util.getUrlToIssueAttachment(_issue, _attachment).toString()), _attachment.getContentType());
					_activity.getActivity().startActivity(intent);
				} else {
					// The dialog is only constructed, never shown here, so it must show itself;
					// the download starts only through its callback.
					new SyncDialog(_activity) {
						@Override
						protected void onModeOnlineOrClickPositive() {
							new IssueAttachmentDownloadTask(_activity, _issue, _attachment).execute();
						}
					};
				}
			}
		});
	}
}
