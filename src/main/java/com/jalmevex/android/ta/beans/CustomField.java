/*
 * Holds a custom field's id, name and value. All three start null, and the value is kept as a
 * single string whatever the field's type.
 */
package com.jalmevex.android.ta.beans;

/**
 * Redmine's CustomField, as its REST API sends and takes it.
 */
public class CustomField implements Identifiable {

	private Integer id;
	private String name;
	private String value;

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

	public String getValue() {
		return value;
	}

	public void setValue(String _value) {
		this.value = _value;
	}
}
