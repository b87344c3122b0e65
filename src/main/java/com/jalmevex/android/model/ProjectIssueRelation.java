/*
 * Pairs a project id with an issue id. There are no setters, so the pair is fixed by the
 * two-argument constructor, and the empty constructor leaves both ids null.
 */
package com.jalmevex.android.model;

/**
 * Stored link of an issue to the project it was loaded for.
 */
public class ProjectIssueRelation {

	private Integer projectId;
	private Integer issueId;

	public ProjectIssueRelation() {
	}

	public ProjectIssueRelation(Integer _projectId, Integer _issueId) {
		this.projectId = _projectId;
		this.issueId = _issueId;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public Integer getIssueId() {
		return issueId;
	}

}
