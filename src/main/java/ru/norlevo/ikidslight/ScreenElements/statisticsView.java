/*
 * A chart view that draws up to three graphSeries over a timeline of caption strings and opens a
 * day popup when a column is tapped. Callers add series, captions and the first date before
 * drawing. onDraw lays out column widths inside the padded area and draws the captions and
 * vertical grid lines. It then has every series draw itself against the largest value across all
 * series, so they share one scale. onTouchEvent reuses the column width from the last draw to map
 * a tap's x position to a column.
 */
package ru.norlevo.ikidslight.ScreenElements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.view.StatisticsOfDay;

public class statisticsView extends ImageView {

	/**
	 * Timeline captions, one per column, in left-to-right order. Tapping column i opens the day
	 * mFirstDate plus i.
	 */
	ArrayList<String>         coords = new ArrayList<String>();
	
	/**
	 * Room for three series; a fourth addSeries throws ArrayIndexOutOfBoundsException.
	 */
	private graphSeries[]     mSeries = new graphSeries[3];
	private Context           mContext;
	private int               numberOfSeries;
	private long              mFirstDate; 
	private int                      mTextSize = 20;
	private int                      mLeft, mTop, mRight, mBottom;
	private float                    mItemWidth;
	
	public statisticsView (Context context) {
		super(context);
		mContext         = context;
		numberOfSeries   = 0;
		mLeft            = 40;
		mRight           = 40;
		mTop             = 10;
		mBottom          = 30;
	}
	
	public void addSeries (graphSeries series) {
		mSeries[numberOfSeries] = series;
		numberOfSeries++;
	}
	
	public void setFirstDate (long value) {
		mFirstDate = value;
	}
	
	/**
	 * Returns 0 when there are no values; graphSeries.draw then uses a scale of 1 so all points
	 * sit at the bottom.
	 */
	public float getMaxValue() {
		float max_value = 0;
		
		for (int j=0; j < numberOfSeries; j++) {
		
			graphSeries series  = mSeries[j];
			
			for (int i = 0; i < series.length(); i++ ) {
				if (series.getValue(i) > max_value)
					max_value = series.getValue(i);
			}
		}
		
		return max_value;
	}
	
	public void addCoordinate (String value) {
		coords.add(value);
		
	}
	
	@Override
    protected synchronized void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		if (numberOfSeries == 0)
			return;
		
		Rect rect = new Rect(mLeft, mTop, getWidth()-mRight, getHeight()-mBottom);
		// The padding is subtracted twice. For a 1000px wide view the rect is 920 wide, and
		// (920-80)/7 in integer arithmetic gives 120 per column.
		mItemWidth = (rect.width() - mLeft - mRight) / 7;
		
		// Draw bottom timeline
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(mTextSize);
		textPaint.setColor (Color.RED);
		textPaint.setTypeface(Typeface.create(IKidsApplication.getApplication(mContext).getFont(), Typeface.ITALIC));
		
		Paint linePaint = new Paint();
		linePaint.setColor(0xffff7878);
		linePaint.setStrokeWidth(2);
		linePaint.setAlpha(80);
	
		for (int i = 0; i < coords.size(); i++ ) {
			float text_width = textPaint.measureText(coords.get(i));
			canvas.drawText(coords.get(i), (rect.left + i * mItemWidth) - text_width / 2, getHeight() - 2, textPaint);
			// Each grid line runs from the top padding down to just above the caption text.
			canvas.drawLine(rect.left + i * mItemWidth, mTop, rect.left + i * mItemWidth, getHeight() - 2 - mTextSize, linePaint);
		}
		
		float maxValue = getMaxValue();
		for (int j=0; j < numberOfSeries; j++) {
			
			mSeries[j].draw(canvas, rect, maxValue, mItemWidth);
		}
		
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		if (numberOfSeries != 0) {
			for( long i=0; i < coords.size(); i++ ) {
				// The hit zone is one column wide and centred on column i. It matches the
				// positions onDraw uses because rect.left equals mLeft.
				float left_pos = mLeft + i * mItemWidth - mItemWidth / 2;
				if ((left_pos <= event.getX()) && (left_pos + mItemWidth >= event.getX())) {
					String caption = String.format("%s %s", mContext.getResources().getString(R.string.at_day), coords.get((int)i));
					StatisticsOfDay.showPopup(mContext, mFirstDate + i, caption);
				}
			}
		};
		// Returns false, so the event is not consumed.
		return false;
	}
}
