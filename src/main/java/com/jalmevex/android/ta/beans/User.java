/*
 * Holds a user account's login, names, mail, password and two dates, and identifies users by id
 * alone. getFullName prefers a stored full name and otherwise builds one from the name parts.
 * equals and hashCode both use only the id, so two objects with the same id but different fields
 * count as one user in sets and maps.
 */
package com.jalmevex.android.ta.beans;

import java.util.Date;

/**
 * Redmine's User, as its REST API sends and takes it.
 */
public class User implements Identifiable {

	private Integer id;
	private String login;
	private String firstName;
	private String lastName;
	private String fullName;
	private String mail;
	private String password;
	private Date createdOn;
	private Date lastLoginOn;

	public Integer getId() {
		return id;
	}

	public void setId(Integer _id) {
		this.id = _id;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String _login) {
		this.login = _login;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String _firstName) {
		this.firstName = _firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String _lastName) {
		this.lastName = _lastName;
	}

	/**
	 * Redmine names a user in full only where it refers to one (author, assignee); elsewhere the
	 * name is built from first and last name.
	 */
	public String getFullName() {
		// Without a stored full name, the two parts are joined by a space and trimmed. First "Ann"
		// with a null last name gives "Ann " and then "Ann"; both null give " " and then "", so
		// the result is never null.
		return fullName != null ? fullName : ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
	}

	public void setFullName(String _fullName) {
		this.fullName = _fullName;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String _mail) {
		this.mail = _mail;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String _password) {
		this.password = _password;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date _createdOn) {
		this.createdOn = _createdOn;
	}

	public Date getLastLoginOn() {
		return lastLoginOn;
	}

	public void setLastLoginOn(Date _lastLoginOn) {
		this.lastLoginOn = _lastLoginOn;
	}

	/**
	 * Users are the same user when their ids are.
	 */
	@Override
	public boolean equals(Object _other) {
		// The id must be non-null on this side; the two ids are compared with Integer.equals, so
		// two distinct Integer objects holding 5 still match.
		return _other instanceof User && id != null && id.equals(((User) _other).getId());
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, and equal ids give equal hashes, which keeps the id-based equals
		// usable in hash sets and maps.
		return id == null ? 0 : id.hashCode();
	}
}
