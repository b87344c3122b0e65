/*
 * Holds a ticket status as an id and a name; both are stored as given and read null until set.
 */
package com.jalmevex.android.ta.beans;

/**
 * Redmine's IssueStatus, as its REST API sends and takes it.
 */
public class IssueStatus implements Identifiable {

	private Integer id;
	private String name;

	public Integer getId() {
		return id;
	}

	public void setId(Integer _id) {
		this.id = _id;
	}

	public String getName() {
		return name;
	}

	public void setName(String _name) {
		this.name = _name;
	}
}
