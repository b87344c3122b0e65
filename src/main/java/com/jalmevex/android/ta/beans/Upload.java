/*
 * Holds a file sent to the server: a token, the file name and its content type. Unlike the other
 * beans it has no id and does not implement Identifiable.
 */
package com.jalmevex.android.ta.beans;

/**
 * Redmine's Upload, as its REST API sends and takes it.
 */
public class Upload {

	private String token;
	private String filename;
	private String contentType;

	public String getToken() {
		return token;
	}

	public void setToken(String _token) {
		this.token = _token;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String _filename) {
		this.filename = _filename;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String _contentType) {
		this.contentType = _contentType;
	}
}
