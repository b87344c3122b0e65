/*
 * Holds one relation between two tickets, named by their ids, with its type text and a delay. The
 * getters and setters only store and return values, with no checks. Every field is boxed, so a
 * value never set reads as null, not 0.
 */
package com.jalmevex.android.ta.beans;

/**
 * Redmine's IssueRelation, as its REST API sends and takes it.
 */
public class IssueRelation implements Identifiable {

	private Integer id;
	private Integer issueId;
	private Integer issueToId;
	private String type;
	private Integer delay;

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

	public Integer getIssueToId() {
		return issueToId;
	}

	public void setIssueToId(Integer _issueToId) {
		this.issueToId = _issueToId;
	}

	public String getType() {
		return type;
	}

	public void setType(String _type) {
		this.type = _type;
	}

	public Integer getDelay() {
		return delay;
	}

	public void setDelay(Integer _delay) {
		this.delay = _delay;
	}
}
