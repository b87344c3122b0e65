/*
 * Holds one news item of a project with its author, title, summary, description and creation time,
 * all stored as given.
 */
package com.jalmevex.android.ta.beans;

import java.util.Date;

/**
 * Redmine's News, as its REST API sends and takes it.
 */
public class News implements Identifiable {

	private Integer id;
	/**
	 * Starts as an empty Project rather than null, so calls such as getProject().getId() work
	 * before any project is set; the fields of that empty Project all read null, and setProject
	 * can still put null back.
	 */
	private Project project = new Project();
	private User author;
	private String title;
	private String summary;
	private String description;
	private Date createdOn;

	public Integer getId() {
		return id;
	}

	public void setId(Integer _id) {
		this.id = _id;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project _project) {
		this.project = _project;
	}

	public User getAuthor() {
		return author;
	}

	public void setAuthor(User _author) {
		this.author = _author;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String _title) {
		this.title = _title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String _summary) {
		this.summary = _summary;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String _description) {
		this.description = _description;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date _createdOn) {
		this.createdOn = _createdOn;
	}
}
