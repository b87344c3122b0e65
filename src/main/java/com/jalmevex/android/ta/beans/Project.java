/*
 * Holds a project with its text fields, its parent's id, its creation and update times and the
 * trackers it uses. Every scalar field reads null until it is set; only the tracker list has a
 * starting value.
 */
package com.jalmevex.android.ta.beans;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Redmine's Project, as its REST API sends and takes it.
 */
public class Project implements Identifiable {

	private Integer id;
	private String name;
	private String identifier;
	private String description;
	private String homepage;
	/**
	 * Only the parent's id is kept here, not a Project object.
	 */
	private Integer parentId;
	private Date createdOn;
	private Date updatedOn;
	/**
	 * Starts as an empty, modifiable list so callers can add trackers without a null check.
	 * getTrackers hands out this list itself, and setTrackers replaces it with the one given,
	 * which may be null.
	 */
	private List<Tracker> trackers = new ArrayList<Tracker>();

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

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String _identifier) {
		this.identifier = _identifier;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String _description) {
		this.description = _description;
	}

	public String getHomepage() {
		return homepage;
	}

	public void setHomepage(String _homepage) {
		this.homepage = _homepage;
	}

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer _parentId) {
		this.parentId = _parentId;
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

	public List<Tracker> getTrackers() {
		return trackers;
	}

	public void setTrackers(List<Tracker> _trackers) {
		this.trackers = _trackers;
	}
}
