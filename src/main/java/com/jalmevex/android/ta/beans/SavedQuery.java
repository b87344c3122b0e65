/*
 * Holds a saved query's id, name and project id with getters only; nothing in the class assigns
 * them.
 */
package com.jalmevex.android.ta.beans;

/**
 * Redmine's SavedQuery, as its REST API sends and takes it.
 */
public class SavedQuery implements Identifiable {

	private Integer id;
	private String name;
	private Integer projectId;

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Integer getProjectId() {
		return projectId;
	}

}
