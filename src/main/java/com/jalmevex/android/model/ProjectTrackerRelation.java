/*
 * Pairs a tracker id with a project id. With no setters the pair stays as constructed, and the
 * empty constructor leaves both ids null.
 */
package com.jalmevex.android.model;

/**
 * Stored link of a tracker to a project that uses it.
 */
public class ProjectTrackerRelation {

	private Integer trackerId;
	private Integer projectId;

	public ProjectTrackerRelation() {
	}

	public ProjectTrackerRelation(Integer _trackerId, Integer _projectId) {
		this.trackerId = _trackerId;
		this.projectId = _projectId;
	}

	public Integer getTrackerId() {
		return trackerId;
	}

	public Integer getProjectId() {
		return projectId;
	}

}
