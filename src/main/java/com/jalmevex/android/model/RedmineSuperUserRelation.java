/*
 * Pairs a user id with a server instance given as text. There are no setters, so both values stay
 * as the two-argument constructor set them, and the empty constructor leaves them null.
 */
package com.jalmevex.android.model;

/**
 * Stored link of a server instance to the user whose API key it uses.
 */
public class RedmineSuperUserRelation {

	private Integer userId;
	private String redmineInstance;

	public RedmineSuperUserRelation() {
	}

	public RedmineSuperUserRelation(Integer _userId, String _redmineInstance) {
		this.userId = _userId;
		this.redmineInstance = _redmineInstance;
	}

	public Integer getUserId() {
		return userId;
	}

	public String getRedmineInstance() {
		return redmineInstance;
	}

}
