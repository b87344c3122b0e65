/*
 * Draws a fixed-size two-colour bar: onMeasure always reports the size given to the constructor,
 * and onDraw splits the width at the percentage.
 */
package com.jalmevex.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A bar of the given size, filled with the done colour up to the percentage and with the rest
 * colour after it.
 */
public class SimpleProgressBarView extends View {

	private int width;
	private int height;
	private int doneColor;
	private int restColor;
	private int percent;

	public SimpleProgressBarView(Context _context, int _width, int _height, int _doneColor, int _restColor, int _percent) {
		super(_context);
		this.width = _width;
		this.height = _height;
		this.doneColor = _doneColor;
		this.restColor = _restColor;
		this.percent = _percent;
	}

	@Override
	protected void onMeasure(int _widthMeasureSpec, int _heightMeasureSpec) {
		// Ignores the parent's measure specs, so the bar keeps exactly the requested size.
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas _canvas) {
		Paint paint = new Paint();
		// Integer arithmetic rounds down: a width of 150 at 33 % gives 4950 / 100 = 49 pixels
		// done.
		int done = width * percent / 100;
		paint.setColor(doneColor);
		// The done part is drawn first from the left; the rest fills the remaining width up to the
		// edge.
		_canvas.drawRect(0, 0, done, height, paint);
		paint.setColor(restColor);
		_canvas.drawRect(done, 0, width, height, paint);
	}
}
