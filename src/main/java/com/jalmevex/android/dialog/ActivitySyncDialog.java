/*
 * A SyncDialog whose onModeOnlineOrClickPositive hook hands control back to the owning context by
 * calling its callbackSynchronize method.
 */
package com.jalmevex.android.dialog;

import com.jalmevex.android.context.RedmineActivityInterface;

/**
 * Shows SyncDialog in activity screen.
 */
public class ActivitySyncDialog extends SyncDialog {

    public ActivitySyncDialog(RedmineActivityInterface _context) {
        super(_context);
    }

    @Override
    protected void onModeOnlineOrClickPositive() {
        getContext().callbackSynchronize();
    }
}
