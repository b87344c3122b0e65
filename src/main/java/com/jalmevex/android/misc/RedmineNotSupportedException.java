package com.jalmevex.android.misc;

/**
 * Is thrown every time a redmine operation was called that is not supported by the redmine version.
 */
public class RedmineNotSupportedException extends Exception {

    private static final long serialVersionUID = 1581694010009804690L;

    /**
     * Held here rather than passed to the superclass; getMessage returns this field, which may be
     * null if null was passed.
     */
    private String message = "";

    /**
     * Constructor, takes message with message to be displayed.
     *
     * @param _message the message to be displayed
     */
    public RedmineNotSupportedException(final String _message) {
        message = _message;
    }

    @Override
    public String getMessage() {
        return message;
    }

}
