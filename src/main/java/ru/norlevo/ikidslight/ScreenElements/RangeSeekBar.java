/*
 * Keeps the two thumb positions as fractions of the track and converts them to values, pixels and
 * whole steps through a few linear maps. Setters from code and touch moves both go through
 * setNormalizedMin and setNormalizedMax, which clamp against the other thumb, snap and redraw.
 * Touch handling is a small state machine over mPressedThumb and mDragging. Down picks a thumb and
 * arms the long-press runnable; the first move past the touch slop turns the press into a drag; up
 * or cancel clears everything.
 */
package ru.norlevo.ikidslight.ScreenElements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Horizontal bar with two thumbs that pick a range of whole steps between a fixed min and max.
 * Dragging a thumb moves it (the min thumb never passes the max thumb) and reports the new range.
 * Holding a thumb still for the long-press timeout reports a long click on that thumb instead.
 * Setting a value from code reports nothing. Values are handed out as Integer, so T must be
 * Integer.
 */
public class RangeSeekBar<T extends Number> extends View {

	public enum Thumb {
		MIN, MAX
	}

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	public interface OnRangeSeekBarLongClickListener {
		void onRangeSeekBarLongClick(Thumb thumb);
	}

	private static final int LINE_COLOR = 0xFFBDBDBD;
	private static final int RANGE_COLOR = 0xFF3FA9F5;
	private static final int THUMB_COLOR = 0xFFFFFFFF;

	/**
	 * Stored as double so the maps below work for any Number. Max must differ from min, or every
	 * map divides by zero.
	 */
	private final double mAbsoluteMin;
	private final double mAbsoluteMax;
	// Thumb positions as a fraction of the bar, 0..1, always on a whole step.
	private double mNormalizedMin = 0d;
	private double mNormalizedMax = 1d;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The track is inset by one radius on each side, so a thumb at 0 or at 1 is drawn whole.
	 */
	private final float mThumbRadius;
	private final float mLineHeight;
	private final int mTouchSlop;

	/**
	 * The thumb of the current touch. It is null when no thumb is held or after the long press has
	 * fired.
	 */
	private Thumb mPressedThumb;
	private boolean mDragging;
	/**
	 * The x of the down event, used as the reference for the touch-slop test.
	 */
	private float mDownX;

	private OnRangeSeekBarChangeListener<T> mChangeListener;
	private OnRangeSeekBarLongClickListener mLongClickListener;

	/**
	 * Posted on down and removed on the first drag move or on up or cancel, so it runs only for a
	 * thumb that is held still.
	 */
	private final Runnable mLongPressRunnable = new Runnable() {
		@Override
		public void run() {
			Thumb thumb = mPressedThumb;
			// The press is used up: later moves of this touch do not drag.
			mPressedThumb = null;
			invalidate();
			if (mLongClickListener != null) {
				mLongClickListener.onRangeSeekBarLongClick(thumb);
			}
		}
	};

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		mAbsoluteMin = absoluteMinValue.doubleValue();
		mAbsoluteMax = absoluteMaxValue.doubleValue();

		// Sizes are given in dp and scaled by density. At density 2 the radius is 24 px and the
		// line is 8 px high.
		float density = context.getResources().getDisplayMetrics().density;
		mThumbRadius = 12 * density;
		mLineHeight = 4 * density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		mChangeListener = listener;
	}

	public void setOnRangeSeekBarThumbLongClickListener(OnRangeSeekBarLongClickListener listener) {
		mLongClickListener = listener;
	}

	public T getSelectedMinValue() {
		return normalizedToValue(mNormalizedMin);
	}

	public T getSelectedMaxValue() {
		return normalizedToValue(mNormalizedMax);
	}

	/**
	 * Kept inside min..selected max.
	 */
	public void setSelectedMinValue(T value) {
		setNormalizedMin(valueToNormalized(value));
	}

	/**
	 * Kept inside selected min..max.
	 */
	public void setSelectedMaxValue(T value) {
		setNormalizedMax(valueToNormalized(value));
	}

	private void setNormalizedMin(double normalized) {
		// The value is clamped to between 0 and the current max before it snaps, so the min thumb
		// can meet the max thumb but never pass it. For example, with min 0, max 10 and the max
		// thumb at 0.5, a request for 0.73 becomes 0.5.
		mNormalizedMin = snap(Math.max(0d, Math.min(normalized, mNormalizedMax)));
		invalidate();
	}

	private void setNormalizedMax(double normalized) {
		// Mirror of the min setter: the value is clamped between the current min and 1, then
		// snapped.
		mNormalizedMax = snap(Math.min(1d, Math.max(normalized, mNormalizedMin)));
		invalidate();
	}

	private double valueToNormalized(T value) {
		// A linear map: with min 0 and max 10, the value 3 gives 0.3. Values outside the range
		// give fractions outside 0 to 1, which the setters then clamp.
		return (value.doubleValue() - mAbsoluteMin) / (mAbsoluteMax - mAbsoluteMin);
	}

	@SuppressWarnings("unchecked")
	private T normalizedToValue(double normalized) {
		// Rounds to the nearest whole value and boxes it as an Integer, whatever T is. With min 0
		// and max 10, the fraction 0.34 gives 3.
		return (T) Integer.valueOf((int) Math.round(mAbsoluteMin + normalized * (mAbsoluteMax - mAbsoluteMin)));
	}

	/**
	 * Moves a position onto the nearest whole step.
	 */
	private double snap(double normalized) {
		// With min 0 and max 10, the fraction 0.34 rounds to the value 3 and comes back as 0.3.
		// Every stored fraction therefore maps back to an exact integer.
		double value = Math.round(mAbsoluteMin + normalized * (mAbsoluteMax - mAbsoluteMin));
		return (value - mAbsoluteMin) / (mAbsoluteMax - mAbsoluteMin);
	}

	private float normalizedToScreen(double normalized) {
		// The track runs from one radius to the width minus one radius. With a width of 224 px and
		// a radius of 12, the fraction 0.5 lands at x = 12 + 0.5 × 200 = 112.
		return (float) (mThumbRadius + normalized * (getWidth() - 2 * mThumbRadius));
	}

	private double screenToNormalized(float x) {
		// The inverse of normalizedToScreen. A touch left of the track gives a negative fraction,
		// which the setters clamp to 0.
		return (x - mThumbRadius) / (getWidth() - 2 * mThumbRadius);
	}

	/**
	 * The thumb under x, the nearer one if both are; null if x is on neither.
	 */
	private Thumb findThumb(float x) {
		float minX = normalizedToScreen(mNormalizedMin);
		float distMin = Math.abs(x - minX);
		float distMax = Math.abs(x - normalizedToScreen(mNormalizedMax));
		// A touch farther than one radius from both thumb centres hits neither thumb.
		if (distMin > mThumbRadius && distMax > mThumbRadius) {
			return null;
		}
		if (distMin == distMax) {
			// Both thumbs sit on one step: take the one that can still move away from it.
			if (mNormalizedMax >= 1d) {
				return Thumb.MIN;
			}
			if (mNormalizedMin <= 0d) {
				return Thumb.MAX;
			}
			// Between the two ends, a touch left of the shared centre picks MIN and a touch right
			// of it picks MAX, so the drag widens the range in the direction the finger came from.
			return x < minX ? Thumb.MIN : Thumb.MAX;
		}
		// Otherwise the nearer thumb wins.
		return distMin < distMax ? Thumb.MIN : Thumb.MAX;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar returns false, so the touch goes to other views.
		if (!isEnabled()) {
			return false;
		}

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mPressedThumb = findThumb(event.getX());
				if (mPressedThumb == null) {
					// Returning false on down means this view gets no more events from this
					// gesture, so the parent can handle it instead.
					return false;
				}
				mDownX = event.getX();
				mDragging = false;
				// The long press fires only if nothing removes this callback within the system
				// long-press timeout.
				postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
				invalidate();
				break;

			case MotionEvent.ACTION_MOVE:
				if (mPressedThumb == null) {
					break;
				}
				if (!mDragging) {
					// Small finger jitter neither drags nor cancels the long press.
					if (Math.abs(event.getX() - mDownX) <= mTouchSlop) {
						break;
					}
					mDragging = true;
					// Once dragging starts, the long press is dropped and the parent is told not
					// to intercept the following moves, for example by scrolling.
					removeCallbacks(mLongPressRunnable);
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
				}
				// The held thumb follows the raw finger x; the clamp in the setter stops it at the
				// other thumb.
				if (mPressedThumb == Thumb.MIN) {
					setNormalizedMin(screenToNormalized(event.getX()));
				} else {
					setNormalizedMax(screenToNormalized(event.getX()));
				}
				if (mChangeListener != null) {
					// The listener is called on every move past the slop, even when snapping left
					// the values unchanged.
					mChangeListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Up or cancel ends the gesture in any state and drops a long press that has not
				// fired yet.
				removeCallbacks(mLongPressRunnable);
				mPressedThumb = null;
				mDragging = false;
				invalidate();
				break;

			default:
				break;
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Height asks for four radii, limited by the parent's spec; width takes whatever size the
		// spec gives.
		int height = resolveSize((int) (4 * mThumbRadius), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float centerY = getHeight() / 2f;
		float minX = normalizedToScreen(mNormalizedMin);
		float maxX = normalizedToScreen(mNormalizedMax);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(LINE_COLOR);
		// The full grey track is drawn first, then the coloured range between the thumbs over it,
		// and the thumbs last so they sit on top.
		canvas.drawRect(mThumbRadius, centerY - mLineHeight / 2, getWidth() - mThumbRadius,
				centerY + mLineHeight / 2, mPaint);

		mPaint.setColor(RANGE_COLOR);
		canvas.drawRect(minX, centerY - mLineHeight / 2, maxX, centerY + mLineHeight / 2, mPaint);

		drawThumb(canvas, minX, centerY, mPressedThumb == Thumb.MIN);
		drawThumb(canvas, maxX, centerY, mPressedThumb == Thumb.MAX);
	}

	/**
	 * A pressed thumb is filled with the range colour, a free one is white with a coloured ring.
	 */
	private void drawThumb(Canvas canvas, float x, float centerY, boolean pressed) {
		// The ring is half the line height. At density 1 that means a radius of 12, a ring of 2
		// and a white inner circle of radius 10.
		float ring = mLineHeight / 2;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(RANGE_COLOR);
		canvas.drawCircle(x, centerY, mThumbRadius, mPaint);
		if (!pressed) {
			mPaint.setColor(THUMB_COLOR);
			canvas.drawCircle(x, centerY, mThumbRadius - ring, mPaint);
		}
	}
}
