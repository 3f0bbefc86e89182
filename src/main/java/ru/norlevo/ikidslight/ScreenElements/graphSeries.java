/*
 * Holds up to 50 time values for one chart line and draws them onto a canvas that statisticsView
 * passes in. Values are appended with addValue and read back by index. draw scales each value
 * against a shared maximum so that several series line up, joins neighbouring points with faint
 * lines, then draws an opaque bubble with an mm:ss or hh:mm:ss label at each point. clear only
 * resets the count, so the same series can be refilled.
 */
package ru.norlevo.ikidslight.ScreenElements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;

public class graphSeries {
	
	/**
	 * Fixed capacity: adding a 51st value throws ArrayIndexOutOfBoundsException in addValue.
	 */
	final static int maxSeriesValues = 50;
	
	private long[]			mValue = new long[maxSeriesValues];
	private int 			numberOfValues;
	public int				mColor;
	private Context         mOwner;
	
	private int				mTextSize; 	

	public graphSeries(Context owner, int color) {
		mOwner = owner;
		mColor = color;
		numberOfValues = 0;
		mTextSize = 20;
	}
	
	public void addValue (long value) {
		mValue[numberOfValues] = value;
		numberOfValues++;
	}
	
	public long getValue(int num) {
		// Any index at or past the count reads as 0, so entries left over from before clear are
		// never returned.
		return num < numberOfValues ? mValue[num] : 0;
	}
	
	public int length () {
		return numberOfValues;
	}
	
	public void draw(Canvas canvas, Rect rect, float maxValue, float item_width) {
		
		canvas.save();
		Paint p = new Paint();
	
		p.setAntiAlias(true);
		p.setColor (mColor);
		p.setStrokeWidth (2);
		p.setAlpha (80);
		p.setTextSize(mTextSize);
		
		// One density-independent pixel converted to screen pixels, used to size the bubbles.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, mOwner.getResources().getDisplayMetrics());
		
		float bubble_size = 5 * px;
		// Leaves room above the highest point for its bubble and label. With a rect height of 200
		// and a 10px bubble, max_height is 170, so the maximum value is drawn 180 above the
		// bottom.
		float max_height = rect.height() - bubble_size - mTextSize;
		if (maxValue == 0)
			maxValue = 1; // all values are 0: drawn at the bottom

		// Faint lines are drawn first so the opaque bubbles drawn afterwards cover their ends. The
		// loop stops one short because each line needs a following point.
		for (int i=0; i < length() - 1; i++) {
			float pos_x1 = rect.left + i * item_width;
			float pos_y1 = rect.bottom - bubble_size - getValue(i) / maxValue * max_height;
			float pos_x2 = rect.left + ((i + 1) * item_width);
			float pos_y2 = rect.bottom - bubble_size - getValue(i + 1) / maxValue * max_height;
		
			canvas.drawLine(pos_x1, pos_y1, pos_x2, pos_y2, p);
		}
		p.setAlpha (255);
		p.setShadowLayer (2, 1, 1, Color.BLACK);
		
		for (int i=0; i < length(); i++) {
			long value          = getValue(i);
			// Values are treated as seconds: 125 gives 02:05, and 3725 gives 01:02:05.
			String text         = value < 60 * 60 ? String.format ("%02d:%02d", value / 60, (value % 60)) : String.format ("%02d:%02d:%02d", value / 3600, (value % 3600) / 60, (value % 60)) ;
			int text_width = (int) p.measureText(text);
			float pos_x1        = rect.left + i * item_width;
			float pos_y1        = rect.bottom - bubble_size - getValue(i) / maxValue * max_height;
			canvas.drawCircle( pos_x1, pos_y1, bubble_size, p);
			canvas.drawText(text, pos_x1 - text_width/2, pos_y1 - bubble_size * 1.2f, p);
		}
		
		canvas.restore();
		
		
	}
	
	public void clear() {
		numberOfValues = 0;
	}
}
