/*
 * Holds one time booking: the ticket and project it belongs to, who booked it, under which
 * activity, how many hours, a comment and three dates. Project, user and activity each appear as
 * an id and a name side by side rather than as nested objects. Each half is set on its own, and
 * nothing here keeps the two halves in step.
 */
package com.jalmevex.android.ta.beans;

import java.util.Date;

/**
 * Redmine's TimeEntry, as its REST API sends and takes it.
 */
public class TimeEntry implements Identifiable {

	private Integer id;
	private Integer issueId;
	private Integer projectId;
	private String projectName;
	private Integer userId;
	private String userName;
	private Integer activityId;
	private String activityName;
	/**
	 * Boxed, so an entry whose hours were never set reads null instead of 0. Fractions fit, for
	 * example 1.5 for an hour and a half.
	 */
	private Float hours;
	private String comment;
	/**
	 * Three separate Date fields, each set on its own; none is derived from another.
	 */
	private Date spentOn;
	private Date createdOn;
	private Date updatedOn;

	public Integer getId() {
		return id;
	}

	public void setId(Integer _id) {
		this.id = _id;
	}

	public Integer getIssueId() {
		return issueId;
	}

	public void setIssueId(Integer _issueId) {
		this.issueId = _issueId;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer _projectId) {
		this.projectId = _projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String _projectName) {
		this.projectName = _projectName;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer _userId) {
		this.userId = _userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String _userName) {
		this.userName = _userName;
	}

	public Integer getActivityId() {
		return activityId;
	}

	public void setActivityId(Integer _activityId) {
		this.activityId = _activityId;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String _activityName) {
		this.activityName = _activityName;
	}

	public Float getHours() {
		return hours;
	}

	public void setHours(Float _hours) {
		this.hours = _hours;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String _comment) {
		this.comment = _comment;
	}

	public Date getSpentOn() {
		return spentOn;
	}

	public void setSpentOn(Date _spentOn) {
		this.spentOn = _spentOn;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date _createdOn) {
		this.createdOn = _createdOn;
	}

	public Date getUpdatedOn() {
		return updatedOn;
	}

	public void setUpdatedOn(Date _updatedOn) {
		this.updatedOn = _updatedOn;
	}
}
