/*
 * Castor calls convertUponSet to turn XML text into the Float field and convertUponGet to write
 * the field back out.
 */
package com.jalmevex.android.ta.internal;

import org.exolab.castor.mapping.GeneralizedFieldHandler;

/**
 * Converts Redmine's hours between their XML text and {@link Float}. An empty element, as Redmine
 * sends for a ticket without an estimate, is no value, not 0.
 */
public class RedmineHoursHandler extends GeneralizedFieldHandler {

	@Override
	public Object convertUponGet(Object _value) {
		// Writes the value with toString, so 4.5 becomes "4.5" and 4 becomes "4.0".
		return _value == null ? null : _value.toString();
	}

	@Override
	public Object convertUponSet(Object _value) {
		String text = _value == null ? "" : ((String) _value).trim();
		// Whitespace around the text is trimmed first; text that is not a number makes
		// Float.valueOf throw NumberFormatException.
		return text.isEmpty() ? null : Float.valueOf(text);
	}

	@Override
	public Class<?> getFieldType() {
		return Float.class;
	}
}
