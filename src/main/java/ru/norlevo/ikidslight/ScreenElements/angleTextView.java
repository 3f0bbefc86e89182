/*
 * A View that draws one string rotated by Angle degrees around its bottom-left corner. Text,
 * angle, color and size come either from the code defaults or from XML attributes; each setter
 * stores the value and asks for a redraw and a new layout.
 */
package ru.norlevo.ikidslight.ScreenElements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ru.norlevo.ikidslight.R;

public class angleTextView extends View{
	private Context mContext;
	private String Text;
	private float Angle;
	private float TextSize;
	private int TextColor;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public angleTextView(Context context) {
		super(context);
		// Initialize the variables that we need.
		this.Text = "AngleTextView";
		// Built from code, the view defaults to 45 degrees and size 40; from XML the defaults are
		// different.
		this.Angle = 45;
		this.TextColor = Color.BLACK;
		this.TextSize = 40;
	}
	
	public angleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        /* Initialize the variables that we need to from .xml. */
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.angleTextView,
                0, 0);

        try {
        	// From XML the default angle is -4 and the default size is 40px.
        	this.Text = a.getString(R.styleable.angleTextView_text);
        	this.Angle = a.getFloat(R.styleable.angleTextView_angle,-4);
        	this.TextColor = a.getInteger(R.styleable.angleTextView_textColor,Color.BLACK);
        	this.TextSize = a.getDimension(R.styleable.angleTextView_textSize,40);
        } finally {
            // recycle runs in finally, so the TypedArray is released even if reading an attribute
            // throws.
            a.recycle();
        }	
    }
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // A new Paint is made on each draw, taking the current color and size.
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(TextColor);
        p.setTextSize(TextSize);
        // The pivot is (0, height), the bottom-left corner, so the text turns around where it
        // starts.
        canvas.rotate(Angle, 0, this.getHeight());
        // Check for null text.
		String text="";
		if(Text!=null)text=Text;
		else text="AngleTextView";
		// Get the dimensions of the text
		int textWidth = (int)paint.measureText(text);
		
        // Baseline y = height − sin(angle) × size × 4/3 − size / 2. Example: angle -4, size 40,
        // height 100 gives sin ≈ -0.0698, so y ≈ 100 + 3.72 − 20 = 83.72.
        canvas.drawText(text,0,(float) (this.getHeight()-Math.sin(Angle*Math.PI/180)*TextSize*4/3 - TextSize/2f), p);

        // Restoring the canvas undoes the rotation for anything drawn after this view.
        canvas.restore();
    }
    
    public float getAngle(){
    	return this.Angle;
    }
    /**
     * Each setter calls invalidate to redraw and requestLayout to measure again.
     */
    public void setAngle(float angle){
    	this.Angle = angle;
    	invalidate();
        requestLayout();
    }
    public float getTextSize(){
    	return this.TextSize;
    }
    public void setTextSize(float size){
    	this.TextSize = size;
    	invalidate();
        requestLayout();
    }
    public String getText(){
    	return this.Text;
    }
    public void setText(String text){
    	this.Text = text;
    	invalidate();
        requestLayout();
    }
    public int getTextColor(){
    	return this.TextColor;
    }
    public void setTextColor(int text_color){
    	this.TextColor = text_color;
    	invalidate();
        requestLayout();
    }
}
