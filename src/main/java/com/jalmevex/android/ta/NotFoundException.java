/*
 * Thrown by RedmineManager.send on 404, with the request path in its message. Handlers of
 * RedmineException also catch it.
 */
package com.jalmevex.android.ta;

/**
 * The requested entity does not exist on the server (HTTP 404).
 */
public class NotFoundException extends RedmineException {

	private static final long serialVersionUID = 1L;

	public NotFoundException(String _message) {
		super(_message);
	}
}
