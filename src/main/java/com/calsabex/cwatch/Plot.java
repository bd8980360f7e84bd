/*
 * Draws a line chart of interleaved x,y samples held in data, with y-axis value labels, light
 * horizontal grid lines, a vertical axis and the xmarks strings spaced evenly along the bottom.
 * Callers assign data and xmarks directly, and onDraw rebuilds the whole chart from them each time
 * it runs. Both constructors create the four Paints that onDraw reuses.
 */
package com.calsabex.cwatch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class Plot extends View {
	private Paint paint, text, axis, marks;
	private Rect bounds = new Rect();
	/**
	 * Bottom-axis labels, spaced evenly from left to right whatever the x values in data are.
	 */
	public String[] xmarks = new String[0];
	/**
	 * Pairs laid out as x0, y0, x1, y1, ...; a trailing odd element is ignored because the point
	 * count is length / 2.
	 */
	public float data[] = null;

	public Plot(Context context) {
		super(context);
		init();
	}

	public Plot(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint = new Paint();
		paint.setARGB(255, 70, 110, 160);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(3f);
		paint.setAntiAlias(true);

		text = new Paint();
		text.setColor(Color.RED);
		text.setAntiAlias(true);
		text.setSubpixelText(true);
		text.setTextSize(16);
		text.setTypeface(Typeface.SANS_SERIF);

		axis = new Paint();
		axis.setColor(Color.BLACK);
		axis.setStyle(Paint.Style.FILL);
		axis.setStrokeWidth(1f);
		axis.setAntiAlias(true);

		marks = new Paint();
		marks.setColor(Color.LTGRAY);
		marks.setStyle(Paint.Style.FILL);
		marks.setStrokeWidth(1f);
		marks.setAntiAlias(true);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Arrays of length 0 to 2 hold at most one point, so nothing is drawn.
		if (data == null || data.length <= 2)
			return;
		int cnt = data.length / 2;
		float maxy = Float.NEGATIVE_INFINITY;
		float miny = Float.POSITIVE_INFINITY;
		int i;
		for (i = 0; i < cnt; i++) {
			if (data[i * 2 + 1] != Float.NaN) {
				if (data[i * 2 + 1] > maxy)
					maxy = data[i * 2 + 1];
				if (data[i * 2 + 1] < miny)
					miny = data[i * 2 + 1];
			}
		}
		float width = getWidth() - getPaddingLeft() - getPaddingRight() - 5;
		float height = getHeight() - getPaddingTop() - getPaddingBottom() - 5;
		// Widens the y range so the line does not touch the top or bottom edge: y values from 5 to
		// 10 give an axis from 4 to 12.
		maxy *= 1.2;
		miny *= .8;
		int offsetx = 0;
		int offsety = getPaddingTop() + 10;

		text.getTextBounds("A", 0, 1, bounds);
		// Reserves one text line, measured from the height of "A", plus 20px at the bottom for the
		// x labels.
		height -= (bounds.height() + 20);
		int ymarks = 5;
		int ymarkstep = (int) height / ymarks;
		// Six labels (i = 0..5) placed ymarkstep apart up from the bottom; for the 4..12 range
		// they stand for 4, 5.6, 7.2 ... 12. They print with four decimals when the lower bound is
		// below 1 and as whole numbers otherwise. offsetx ends up as the widest label plus 5px, so
		// the plot area starts right of every label.
		for (i = 0; i <= ymarks; i++) {
			float value = miny + i * (maxy - miny) / ymarks;
			String str;
			if (miny < 1)
				str = String.format("%.4f", value);
			else
				str = String.format("%.0f", value);
			canvas.drawText(str, getPaddingLeft(), height - i * ymarkstep + offsety, text);
			text.getTextBounds(str, 0, str.length(), bounds);
			if (offsetx < bounds.right + 5)
				offsetx = bounds.right + 5;
		}
		offsetx += getPaddingLeft();
		width -= offsetx;
		int xmarkstep = (int) width / xmarks.length;
		for (i = 0; i < xmarks.length; i++) {
			canvas.drawText(xmarks[i], i * xmarkstep + offsetx, getHeight() - getPaddingBottom() - 5, text);
		}
		float scalex = width / (data[data.length - 2] - data[0]);
		float scaley = height / (maxy - miny);
		// When all y values are equal, for example all 0 so both bounds stay 0, the division gives
		// infinity; 1 keeps the coordinates finite.
		if (Float.isInfinite(scaley))
			scaley = 1;
		// Draw Y Marks
		for (i = 0; i < ymarks; i++) {
			float value = miny + i * (maxy - miny) / ymarks;
			float y = height - (value - miny) * scaley + offsety;
			canvas.drawLine(offsetx - 2, y, getWidth() - getPaddingRight(), y, marks);
		}
		canvas.drawLine(offsetx - 2, offsety, offsetx - 2, height + offsety, axis);
		// Four floats per segment (x0, y0, x1, y1) for drawLines; a segment is written only when
		// neither of its y values is NaN.
		float points[] = new float[cnt * 4];
		for (i = 0; i < cnt - 1; i++) {
			if (!Float.isNaN(data[i * 2 + 1]) && !Float.isNaN(data[i * 2 + 3])) {
				points[i * 4 + 0] = offsetx + data[i * 2 + 0] * scalex;
				// Screen y grows downward, so the value's distance above miny is subtracted from
				// the plot's bottom edge.
				points[i * 4 + 1] = height - (data[i * 2 + 1] - miny) * scaley + offsety;
				points[i * 4 + 2] = offsetx + data[i * 2 + 2] * scalex;
				points[i * 4 + 3] = height - (data[i * 2 + 3] - miny) * scaley + offsety;
			}
		}
		canvas.drawLines(points, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view takes the size that its parent's measure specs hand it: as the fill_parent last
		// child of a LinearLayout, the parent's width and whatever height is left below the
		// children before it.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}
}
