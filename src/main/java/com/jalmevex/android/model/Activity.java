/*
 * Holds one feed entry's fields in a mutable bean. The empty constructor plus setters fill it step
 * by step, and the full constructor fills it at once. It defines no equals or hashCode, so two
 * instances with the same fields stay distinct in sets and maps.
 */
package com.jalmevex.android.model;

import java.util.Date;

/**
 * One entry of a project's activity feed (activity.atom), as the background service reads it.
 */
public class Activity {

	private Integer hashCodeId;
	/**
	 * Kept as text, unlike the numeric project id beside it.
	 */
	private String id;
	private Integer projectId;
	private String title;
	private String link;
	/**
	 * The setter stores the Date reference and the getter returns that same reference, so changing
	 * the instance elsewhere changes this entry too.
	 */
	private Date updated;
	private String author;
	private String email;
	private String content;

	public Activity() {
	}

	/**
	 * Arguments follow field order. Several String and Integer parameters sit side by side, so
	 * swapping two of the same type still compiles.
	 */
	public Activity(Integer _hashCodeId, String _id, Integer _projectId, String _title, String _link, Date _updated, String _author, String _email, String _content) {
		this.hashCodeId = _hashCodeId;
		this.id = _id;
		this.projectId = _projectId;
		this.title = _title;
		this.link = _link;
		this.updated = _updated;
		this.author = _author;
		this.email = _email;
		this.content = _content;
	}

	public Integer getHashCodeId() {
		return hashCodeId;
	}

	public void setHashCodeId(Integer _hashCodeId) {
		this.hashCodeId = _hashCodeId;
	}

	public String getId() {
		return id;
	}

	public void setId(String _id) {
		this.id = _id;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer _projectId) {
		this.projectId = _projectId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String _title) {
		this.title = _title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String _link) {
		this.link = _link;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date _updated) {
		this.updated = _updated;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String _author) {
		this.author = _author;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String _email) {
		this.email = _email;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String _content) {
		this.content = _content;
	}

}
