package com.jalmevex.android.model;

/**
 * An issue status, as the issues and the server's status list name it.
 */
public class Status {

	private Integer id;
	private String name;

	public Status() {
	}

	public Status(Integer _id, String _name) {
		this.id = _id;
		this.name = _name;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Equal with the same id and name, so that a spinner finds the current status.
	 */
	@Override
	public boolean equals(Object _other) {
		if (!(_other instanceof Status)) {
			return false;
		}
		Status other = (Status) _other;
		return String.valueOf(id).equals(String.valueOf(other.id)) && String.valueOf(name).equals(String.valueOf(other.name));
	}

	@Override
	public int hashCode() {
		return String.valueOf(id).hashCode() * 31 + String.valueOf(name).hashCode();
	}
}
