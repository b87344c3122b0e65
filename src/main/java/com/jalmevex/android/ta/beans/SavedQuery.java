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

	public void setId(Integer _id) {
		this.id = _id;
	}

	public String getName() {
		return name;
	}

	public void setName(String _name) {
		this.name = _name;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer _projectId) {
		this.projectId = _projectId;
	}
}
