/*
 * Holds a time-entry activity's name and numeric id. There are no setters, so both are fixed once
 * the two-argument constructor sets them. equals and hashCode compare both fields.
 */
package com.jalmevex.android.model;

/**
 * A time-entry activity (Development, Design...), as the stored time entries name it.
 */
public class ActivityRedmine {

	private String activityName;
	private Integer activityId;

	public ActivityRedmine() {
	}

	public ActivityRedmine(String _activityName, Integer _activityId) {
		this.activityName = _activityName;
		this.activityId = _activityId;
	}

	public String getActivityName() {
		return activityName;
	}

	public Integer getActivityId() {
		return activityId;
	}

	/**
	 * Equal with the same name and id, so that the activity list holds each once.
	 */
	@Override
	public boolean equals(Object _other) {
		if (!(_other instanceof ActivityRedmine)) {
			return false;
		}
		ActivityRedmine other = (ActivityRedmine) _other;
		// Each side goes through String.valueOf, so null fields compare without a
		// NullPointerException, and ids are compared as text, e.g. 7 and 7 give equal strings "7".
		return String.valueOf(activityName).equals(String.valueOf(other.activityName)) && String.valueOf(activityId).equals(String.valueOf(other.activityId));
	}

	@Override
	public int hashCode() {
		// Built from the same two strings as equals, so equal objects get equal hash codes, as
		// hash sets need.
		return String.valueOf(activityName).hashCode() * 31 + String.valueOf(activityId).hashCode();
	}
}
