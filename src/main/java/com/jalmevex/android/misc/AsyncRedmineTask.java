package com.jalmevex.android.misc;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.jalmevex.android.R;
import com.jalmevex.android.context.RedmineActivityInterface;
import com.jalmevex.android.ta.RedmineException;

/**
 * Asynchronous redmine task.
 */
public abstract class AsyncRedmineTask extends AsyncTask<Object, Object, Object> {

    private RedmineActivityInterface activity;
    private BarText barText;
    private BarOps barOps;
    private Object[] params;
    private ProgressDialog progressbar;
    private Throwable exception;

    /**
     * See:
     * {@link com.jalmevex.android.misc.AsyncRedmineTask.BarText},
     * {@link com.jalmevex.android.misc.AsyncRedmineTask.BarOps}.
     *
     * @param _text    See {@link com.jalmevex.android.misc.AsyncRedmineTask.BarText}.
     * @param _barOps  See {@link com.jalmevex.android.misc.AsyncRedmineTask.BarOps}.
     * @param _context the redmine context
     */
    public AsyncRedmineTask(final RedmineActivityInterface _context, final BarText _text, final BarOps _barOps) {
        // This constructor leaves params null, so getParams returns null for tasks built with it.
        activity = _context;
        barText = _text;
        barOps = _barOps;
    }

    /**
     * See:
     * {@link com.jalmevex.android.misc.AsyncRedmineTask.BarText}
     * {@link com.jalmevex.android.misc.AsyncRedmineTask.BarOps}.
     *
     * @param _context the redmine context
     * @param _text    {@link com.jalmevex.android.misc.AsyncRedmineTask.BarText}.
     * @param _barOps  {@link com.jalmevex.android.misc.AsyncRedmineTask.BarOps}.
     * @param _params  the parameters
     */
    public AsyncRedmineTask(final RedmineActivityInterface _context, final BarText _text, final BarOps _barOps, final Object... _params) {
        activity = _context;
        barText = _text;
        barOps = _barOps;
        params = _params;
    }

    /**
     * Returns all parameters.
     *
     * @return the parameters
     */
    public Object[] getParams() {
        return params;
    }

    /**
     * Sets the {@link java.lang.Throwable} caused by the calculation.
     *
     * @param _exception the {@link java.lang.Throwable}
     */
    public void setException(final Throwable _exception) {
        // onPostExecute checks this to decide whether to report an error instead of the success
        // path.
        exception = _exception;
    }

    /**
     * Returns the {@link java.lang.Throwable} caused by the calculation.
     *
     * @return the {@link java.lang.Throwable}
     */
    public Throwable getException() {
        return exception;
    }

    /**
     * Checks, if an exception occured during the calcuation.
     *
     * @return true, if an exception occured, otherwise false
     */
    public boolean isException() {
        return exception != null;
    }

    @Override
    protected void onPreExecute() {
        // AsyncTask runs this on the UI thread before doInBackground, so the dialog exists before
        // any work starts and before dismissProgressbar can be called.
        showProgressbar();
        super.onPreExecute();
    }

    /**
     * Shows the progressbar.
     */
    protected void showProgressbar() {
        // Empty title, message from the BarText string resource, indeterminate flag false, and
        // cancellable only if the BarOps value allows it.
        progressbar = ProgressDialog.show(activity.getActivity(), "", activity.getActivity().getResources().getString(barText.getTextKey()), false, barOps.isCancelable());
        // Cancelling the dialog does not cancel this task; the listener can only finish the
        // hosting activity.
        progressbar.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialog) {
                if (barOps.isFinishActivityOnCancel()) {
                    activity.getActivity().finish();
                }
            }
        });
    }

    /**
     * Dismisses the progressbar.
     */
    protected void dismissProgressbar() {
        progressbar.dismiss();
    }

    @Override
    protected void onPostExecute(final Object _result) {
        super.onPostExecute(_result);
        // The bar is dismissed before error handling, so an error alert does not appear underneath
        // the progress dialog.
        dismissProgressbar();
        // A recorded exception takes precedence; the super-user check runs only when no exception
        // was set.
        if (isException()) {
            new RedmineExceptionHandler(activity).handleRedmineConnectException(exception);
        } else {
            // Even a run without an exception is reported as a connection error when no super-user
            // relation is stored in the database.
            if (activity.getContext().getDatabaseManager().getRedmineSuperUserRelation() == null) {
                new RedmineExceptionHandler(activity).handleRedmineConnectException(
                        new RedmineException("Cannot authenticate Redmine Super User!"));
            }
        }
        // The subclass hook runs after error handling in every case, so it must cope with a failed
        // or missing result.
        onPostExecute();
    }

    @Override
    protected void onCancelled() {
        // Needed here too, because AsyncTask calls onCancelled instead of onPostExecute for a
        // cancelled task.
        dismissProgressbar();
        super.onCancelled();
    }

    /**
     * Called after a calculation completed.
     */
    protected abstract void onPostExecute();

    /**
     * Operations on the progressbar.
     */
    public enum BarOps {

        /**
         * Not cancelable progressbar.
         */
        NOT_CANCELABLE(false, false),
        /**
         * Progressbar that keepts the activity running after cancel.
         */
        CANCELABLE_KEEP_ACTIVITY(false, true),
        /**
         * Progressbar that finishes activity after cancelation.
         */
        CANCELABLE_FINSH_ACTIVITY(true, true);

        private boolean finishActivityOnCancel;
        private boolean cancelable;

        /**
         * Argument order is the finish flag first, then cancelable; the constant names read the
         * other way round.
         */
        BarOps(final boolean _finishActivityOnCancel, final boolean _cancelable) {
            finishActivityOnCancel = _finishActivityOnCancel;
            cancelable = _cancelable;
        }

        /**
         * Checks, if the activity should be finished if progresbar is canceled.
         *
         * @return true, if the activity should be finished, otherwise false
         */
        public boolean isFinishActivityOnCancel() {
            return finishActivityOnCancel;
        }

        /**
         * Checks, if the progressbar is cancelable.
         *
         * @return true, if the progressbar is cancelable, otherwise false
         */
        public boolean isCancelable() {
            return cancelable;
        }

    }

    /**
     * Text of the progressbar.
     */
    public enum BarText {
        /**
         * Load data.
         */
        LOAD(R.string.progressbartext),
        /**
         * Save data.
         */
        SAVE(R.string.progressbartext_save);

        private int textKey;

        /**
         * Holds a string resource id that getString resolves when the dialog is shown.
         */
        BarText(final int _textKey) {
            textKey = _textKey;
        }

        /**
         * Returns the key of the text to display in the progressbar.
         *
         * @see com.jalmevex.android.R.string
         * @return the key of the text to display in the progressbar
         */
        public int getTextKey() {
            return textKey;
        }
    }

    public RedmineActivityInterface getActivity() {
        return activity;
    }

}
