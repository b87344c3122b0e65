package com.jalmevex.android.model;

/**
 * An issue priority, as the issues name it.
 */
public class Priority {

	private Integer id;
	private String name;

	public Priority() {
	}

	public Priority(Integer _id, String _name) {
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
	 * Equal with the same id and name, so that a spinner finds the current priority.
	 */
	@Override
	public boolean equals(Object _other) {
		if (!(_other instanceof Priority)) {
			return false;
		}
		Priority other = (Priority) _other;
		return String.valueOf(id).equals(String.valueOf(other.id)) && String.valueOf(name).equals(String.valueOf(other.name));
	}

	@Override
	public int hashCode() {
		return String.valueOf(id).hashCode() * 31 + String.valueOf(name).hashCode();
	}
}
