/*
 * Converts date text to Date and back, using the day and timestamp patterns of one fixed
 * RedmineVersion. A new SimpleDateFormat is made on every call, so no formatter is shared between
 * threads.
 */
package com.jalmevex.android.ta.internal;

import com.jalmevex.android.constants.RedmineVersion;

import org.exolab.castor.mapping.GeneralizedFieldHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Converts Redmine's dates between their XML text and {@link Date}: days ("2026-12-16") in the
 * device's time zone, timestamps ("2026-12-16T02:19:30Z") in UTC. Castor's mapping files use it for
 * every date field; the database stores and reads its dates with it too.
 */
public class RedmineShortDateHandler extends GeneralizedFieldHandler {

	/**
	 * Every pattern comes from this one constant, so reading and writing use the same formats.
	 */
	private static final RedmineVersion FORMATS = RedmineVersion.REDMINE_2_0;

	/**
	 * Writes the day of the date, as Redmine takes start, due and spent-on dates.
	 */
	public String getString(Date _date) {
		// Always writes the day pattern in the default time zone, so a timestamp that was read in
		// goes back out as its day only.
		return new SimpleDateFormat(FORMATS.getShortDateFormat()).format(_date);
	}

	/**
	 * Reads a day or a timestamp; an empty text is no date.
	 */
	public Date getDate(String _text) throws ParseException {
		if (_text == null || _text.trim().isEmpty()) {
			return null;
		}
		// Decides by length: trimmed text no longer than the short pattern string itself is read
		// as a day, and anything longer is read as a timestamp.
		if (_text.trim().length() <= FORMATS.getShortDateFormat().length()) {
			// This format keeps the default time zone, so a day becomes midnight on the device.
			return new SimpleDateFormat(FORMATS.getShortDateFormat()).parse(_text.trim());
		}
		SimpleDateFormat longFormat = new SimpleDateFormat(FORMATS.getLongDateFormat());
		// Timestamps are read in UTC, so the same text gives the same instant whatever the
		// device's zone is.
		longFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return longFormat.parse(_text.trim());
	}

	@Override
	public Object convertUponGet(Object _value) {
		return _value == null ? null : getString((Date) _value);
	}

	@Override
	public Object convertUponSet(Object _value) {
		try {
			return getDate((String) _value);
		} catch (ParseException e) {
			// convertUponSet declares no checked exception, so a bad date is rethrown unchecked
			// with the ParseException as its cause.
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public Class<?> getFieldType() {
		return Date.class;
	}

	@Override
	public Object newInstance(Object _parent) {
		// No instance is created here; the field's value comes only from the conversion.
		return null;
	}
}
