/*
 * Thrown by RedmineManager.send for those statuses. As a RedmineException, it is also caught by
 * handlers of that type.
 */
package com.jalmevex.android.ta;

/**
 * The server did not accept the API key (HTTP 401 or 403).
 */
public class AuthenticationException extends RedmineException {

	private static final long serialVersionUID = 1L;

	public AuthenticationException(String _message) {
		super(_message);
	}
}
