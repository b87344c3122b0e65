/*
 * Holds one attachment as parsed from the server, e.g. by RedmineManager.getIssueAttachmentById.
 * Every field starts null and is filled through setters. RedmineManager never writes an attachment
 * back, because new files travel as Upload tokens through updateIssue.
 */
package com.jalmevex.android.ta.beans;

import java.util.Date;

/**
 * Redmine's IssueAttachment, as its REST API sends and takes it.
 */
public class IssueAttachment implements Identifiable {

	private Integer id;
	private String filename;
	/**
	 * An Integer number of bytes, so it can't hold a size above Integer.MAX_VALUE.
	 */
	private Integer filesize;
	private String contentType;
	private String description;
	private String contentUrl;
	/**
	 * The author is kept as a whole User rather than an id.
	 */
	private User author;
	/**
	 * The setter stores the Date reference itself, so changing that instance elsewhere changes
	 * this attachment too.
	 */
	private Date createdOn;

	public Integer getId() {
		return id;
	}

	public void setId(Integer _id) {
		this.id = _id;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String _filename) {
		this.filename = _filename;
	}

	public Integer getFilesize() {
		return filesize;
	}

	public void setFilesize(Integer _filesize) {
		this.filesize = _filesize;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String _contentType) {
		this.contentType = _contentType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String _description) {
		this.description = _description;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(String _contentUrl) {
		this.contentUrl = _contentUrl;
	}

	public User getAuthor() {
		return author;
	}

	public void setAuthor(User _author) {
		this.author = _author;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date _createdOn) {
		this.createdOn = _createdOn;
	}
}
