/*
 * Sets the slider's range to 0 through 100 at construction; everything else is SeekBar's own
 * behaviour.
 */
package com.jalmevex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The done-ratio slider: 0 to 100 %, moved by touch.
 */
public class HorizontalSlider extends SeekBar {

	public HorizontalSlider(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
		// Set after super so the range holds whatever the layout attributes gave; progress values
		// are whole percent.
		setMax(100);
	}
}
