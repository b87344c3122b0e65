/*
 * Holds one note entry of a ticket: its text, its creation time and the user who wrote it. setUser
 * keeps the given User object itself, and every field starts as null.
 */
package com.jalmevex.android.ta.beans;

import java.util.Date;

/**
 * Redmine's Journal, as its REST API sends and takes it.
 */
public class Journal implements Identifiable {

	private Integer id;
	private String notes;
	private Date createdOn;
	private User user;

	public Integer getId() {
		return id;
	}

	public void setId(Integer _id) {
		this.id = _id;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String _notes) {
		this.notes = _notes;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date _createdOn) {
		this.createdOn = _createdOn;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User _user) {
		this.user = _user;
	}
}
