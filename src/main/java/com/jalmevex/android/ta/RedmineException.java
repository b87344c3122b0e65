/*
 * Base of the two narrower exceptions. RedmineManager.send throws it directly for 422 and for any
 * other status from 300 up.
 */
package com.jalmevex.android.ta;

/**
 * A request that Redmine refused or answered with something that could not be read.
 */
public class RedmineException extends Exception {

	private static final long serialVersionUID = 1L;

	public RedmineException(String _message) {
		super(_message);
	}

	public RedmineException(String _message, Throwable _cause) {
		super(_message, _cause);
	}
}
