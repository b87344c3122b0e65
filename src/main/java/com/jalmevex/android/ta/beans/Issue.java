/*
 * Holds an issue both as parsed from the server and as the input to RedmineManager's createIssue
 * and updateIssue. The four list fields start as empty lists, while uploads starts null. Only part
 * of the fields travel back to the server: appendIssue sends the tracker id, status id, priority
 * id, assignee id, subject, description, dates, done ratio and estimated hours. updateIssue also
 * sends notes and uploads. Setters keep the objects they are given, and getters return them
 * unchanged.
 */
package com.jalmevex.android.ta.beans;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Redmine's Issue, as its REST API sends and takes it.
 */
public class Issue implements Identifiable {

	/**
	 * Null until set. updateIssue puts this value into the URL, so an issue must have its id
	 * before it is updated.
	 */
	private Integer id;
	/**
	 * createIssue takes the project key as a separate argument and never reads this field.
	 */
	private Project project;
	private Tracker tracker;
	/**
	 * Only the id is sent when saving. The name beside it is not written back.
	 */
	private Integer statusId;
	private String statusName;
	/**
	 * As with the status, only the id is saved and the text stays display-only.
	 */
	private Integer priorityId;
	private String priorityText;
	private User author;
	private User assignee;
	/**
	 * appendIssue never reads the target version, parent id, author or spent hours, so changing
	 * them here doesn't change the issue on the server.
	 */
	private Version targetVersion;
	private Integer parentId;
	private String subject;
	private String description;
	/**
	 * Saved through append's date formatting, like the due date.
	 */
	private Date startDate;
	private Date dueDate;
	/**
	 * Sent as an Integer, e.g. 40 gives <done_ratio>40</done_ratio>.
	 */
	private Integer doneRatio;
	private Float estimatedHours;
	private Float spentHours;
	/**
	 * Read from the server only. Neither date is written back.
	 */
	private Date createdOn;
	private Date updatedOn;
	/**
	 * Sent only by updateIssue, as a new comment. Null sends nothing.
	 */
	private String notes;
	/**
	 * Starts empty rather than null, so callers can iterate it without a check. A setter can still
	 * replace it with null.
	 */
	private List<CustomField> customFields = new ArrayList<CustomField>();
	private List<IssueAttachment> attachments = new ArrayList<IssueAttachment>();
	private List<IssueRelation> relations = new ArrayList<IssueRelation>();
	private List<Journal> journals = new ArrayList<Journal>();
	/**
	 * Starts null, unlike the lists above. updateIssue checks for both null and empty before
	 * writing the uploads element.
	 */
	private List<Upload> uploads;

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

	public Tracker getTracker() {
		return tracker;
	}

	public void setTracker(Tracker _tracker) {
		this.tracker = _tracker;
	}

	public Integer getStatusId() {
		return statusId;
	}

	public void setStatusId(Integer _statusId) {
		this.statusId = _statusId;
	}

	public String getStatusName() {
		return statusName;
	}

	public void setStatusName(String _statusName) {
		this.statusName = _statusName;
	}

	public Integer getPriorityId() {
		return priorityId;
	}

	public void setPriorityId(Integer _priorityId) {
		this.priorityId = _priorityId;
	}

	public String getPriorityText() {
		return priorityText;
	}

	public void setPriorityText(String _priorityText) {
		this.priorityText = _priorityText;
	}

	public User getAuthor() {
		return author;
	}

	public void setAuthor(User _author) {
		this.author = _author;
	}

	public User getAssignee() {
		return assignee;
	}

	public void setAssignee(User _assignee) {
		this.assignee = _assignee;
	}

	public Version getTargetVersion() {
		return targetVersion;
	}

	public void setTargetVersion(Version _targetVersion) {
		this.targetVersion = _targetVersion;
	}

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer _parentId) {
		this.parentId = _parentId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String _subject) {
		this.subject = _subject;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String _description) {
		this.description = _description;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date _startDate) {
		this.startDate = _startDate;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date _dueDate) {
		this.dueDate = _dueDate;
	}

	public Integer getDoneRatio() {
		return doneRatio;
	}

	public void setDoneRatio(Integer _doneRatio) {
		this.doneRatio = _doneRatio;
	}

	public Float getEstimatedHours() {
		return estimatedHours;
	}

	public void setEstimatedHours(Float _estimatedHours) {
		this.estimatedHours = _estimatedHours;
	}

	public Float getSpentHours() {
		return spentHours;
	}

	public void setSpentHours(Float _spentHours) {
		this.spentHours = _spentHours;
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

	public String getNotes() {
		return notes;
	}

	public void setNotes(String _notes) {
		this.notes = _notes;
	}

	public List<CustomField> getCustomFields() {
		return customFields;
	}

	public void setCustomFields(List<CustomField> _customFields) {
		// Custom fields are not written by createIssue or updateIssue, so changes here stay local.
		this.customFields = _customFields;
	}

	public List<IssueAttachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<IssueAttachment> _attachments) {
		this.attachments = _attachments;
	}

	public List<IssueRelation> getRelations() {
		return relations;
	}

	public void setRelations(List<IssueRelation> _relations) {
		this.relations = _relations;
	}

	public List<Journal> getJournals() {
		return journals;
	}

	public void setJournals(List<Journal> _journals) {
		this.journals = _journals;
	}

	public List<Upload> getUploads() {
		return uploads;
	}

	public void setUploads(List<Upload> _uploads) {
		// Each Upload needs the token from RedmineManager.upload to be attached when updateIssue
		// sends it.
		this.uploads = _uploads;
	}
}
