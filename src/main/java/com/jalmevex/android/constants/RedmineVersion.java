package com.jalmevex.android.constants;

/**
 * Enum for supported Redmine versions
 * 
 */
public enum RedmineVersion {

	/**
	 * Each constant holds two SimpleDateFormat patterns: the short one first, the long one second.
	 */
	REDMINE_1_0("EEE MMM dd HH:mm:ss Z yyyy", "EEE MMM dd HH:mm:ss Z yyyy"), 
	REDMINE_1_1("yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ssZ"),
    /**
     * Here 'Z' is quoted, so it matches the literal letter Z rather than a numeric offset as in
     * the other entries.
     */
    REDMINE_2_0("yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss'Z'"),
	CHILIPROJECT_1_2("yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ssZ");

	private final String shortDateFormat;

	private final String longDateFormat;

	RedmineVersion(String _shortDateFormat, String _longDateFormat) {
		this.shortDateFormat = _shortDateFormat;
		this.longDateFormat = _longDateFormat;
	}

	/**
	 * The date format for the short form request of API REST queries. Like for example "yyyy-MM-dd"
	 * 
	 * @return
	 */
	public String getShortDateFormat() {
		return this.shortDateFormat;
	}

	/**
	 * The date format for the long form request of API REST queries. Like for example "yyyy-MM-dd'T'HH:mm:ss'Z'"
	 * 
	 * @return
	 */
	public String getLongDateFormat() {
		return this.longDateFormat;
	}
}
