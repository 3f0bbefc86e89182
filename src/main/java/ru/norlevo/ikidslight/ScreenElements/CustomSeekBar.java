/*
 * Makes a SeekBar report a long press. A touch-down starts a Timer that, after 2000 ms, sends a
 * Message to a Handler, and the Handler calls the stored long-click listener with this bar. Later
 * events cancel that Timer when the finger lifts, when the gesture is cancelled, or when more than
 * five move events arrive. Only from then on are events passed to the normal SeekBar handling, so
 * the bar ignores the touch-down and the first five moves.
 */
package ru.norlevo.ikidslight.ScreenElements;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Extend seekbar to implement onLongTouchEvent listener properly 
 */
public class CustomSeekBar extends SeekBar {
    
	/**
	 * Timer for the current press; it is replaced on each touch-down and set to null once
	 * cancelled.
	 */
	private Timer mTimer;
    private boolean longClickFix;
    private Handler mHandler;
    private boolean stopLongClick;
    private View.OnLongClickListener mOnLongClickListener;
    private int moveCount;
    /**
     * Number of move events allowed before a press stops counting as a long press: moves 1 to 5
     * are ignored and the sixth cancels the Timer.
     */
    private final int MAX_EMPTY_MOVEMENT = 5;
    
    public CustomSeekBar(Context context) {
        super(context);
        initHandler();
    }
    
    public CustomSeekBar(Context context, AttributeSet attrs){
    	super(context, attrs);
    	initHandler();
    }
    
    public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	initHandler();
    }
    
    private void initHandler(){
    	// A Handler built with no Looper argument binds to the constructing thread's looper, so
    	// the listener runs on that thread and not on the Timer's background thread.
    	mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (mOnLongClickListener != null) {
                    mOnLongClickListener.onLongClick((SeekBar) msg.obj);
                }
            }
        };
    }
    
    @Override
    public void setOnLongClickListener(View.OnLongClickListener l){
        super.setOnLongClickListener(l);
        // Kept here as well, because the Handler has to call the listener directly.
        mOnLongClickListener = l;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Reset on every event, so only the current event decides whether the Timer is cancelled
        // and the event is forwarded.
        stopLongClick = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
        	// Each touch-down creates a new Timer; the local copy lets the task cancel its own
        	// Timer even after mTimer has changed. The touch-down event itself is not passed to
        	// super.
        	final Timer timer = mTimer = new Timer();
        	moveCount = 0;
        	mTimer.schedule(new TimerTask(){
                public void run(){
                    Message m = new Message();
                    m.obj = CustomSeekBar.this;
                    mHandler.sendMessage(m);
                    // Ends this press's Timer thread once the long click has fired.
                    timer.cancel();
                }
            }, 2000);
        } else{
            if (event.getAction()==MotionEvent.ACTION_MOVE){
            	moveCount++;
            	if(moveCount > MAX_EMPTY_MOVEMENT){
            		stopLongClick = true;
            	}
            }
            if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
            	stopLongClick = true;
            }
            // While this stays false the event is consumed without reaching SeekBar, so the thumb
            // does not move.
            if (stopLongClick){
            	if(mTimer != null){
            		mTimer.cancel();
            		mTimer = null;
            	}
                super.onTouchEvent(event);
            }
        }
        // Returning true on every event keeps this view receiving the rest of the gesture.
        return true; 
    }
}
