/*
 * Builds one list row for a Category: it inflates a layout, shows the category's name and image,
 * and adds a RangeSeekBar whose integer values 0..96 are 15-minute steps, so a value times 15
 * gives minutes from 0 to 1440. The constructor must call initElements first, because the range
 * setup, the labels and the listeners all use the views it finds. Changes from the bar's change
 * listener and from dialog clicks go through updateRangeInfoTexts, which refreshes both time
 * labels and writes the minutes back into the held Category. Long-clicking a thumb fills a
 * four-button dialog with nearby times, and clicking a button adds that button's tagged offset to
 * the thumb.
 */
package ru.norlevo.ikidslight.ScreenElements;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.ScreenElements.RangeSeekBar.OnRangeSeekBarChangeListener;
import ru.norlevo.ikidslight.ScreenElements.RangeSeekBar.Thumb;
import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.data.Category;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.helper.ImageHelper;

public class DirAccessListItem extends RelativeLayout {

	private ImageView dirImg;
	private TextView dirName;
	private TextView minRangeTimeInfoText;
	private TextView maxRangeTimeInfoText;
	private RelativeLayout timeRangeOffsetDialog;
	private ImageView nearestTimeDialogBgBtn;
	
	private Button nearestTimeBtn1;
	private Button nearestTimeBtn2;
	private Button nearestTimeBtn3;
	private Button nearestTimeBtn4;
	
	private Context mContext;
	private Category mDir;
	private RangeSeekBar<Integer> rangeSeekBar;
	/**
	 * Thumb that was last long-clicked. A dialog click applies its offset to this thumb and then
	 * clears it; while it is null, dialog clicks change no value.
	 */
	private Thumb thumbClickOn;
	
	public DirAccessListItem(Context context, Category dir){
		super(context);
		this.mContext = context;
		this.mDir = dir;
		
		// Init View
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.dir_access_list_item, this);
		
		initElements();
		
		// Setup ranged seek bar
		initRangeSeekBar();
		updateRangeInfoTexts();
		
		initListeners();
	}
	
	private void initListeners(){
		View.OnClickListener clickListener = new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Stays 0 for the background button and for any other view, so those clicks leave
				// the value unchanged.
				int timeOffset = 0;
				
				switch (v.getId()) {
					case R.id.nearestTimeBtn4:
					case R.id.nearestTimeBtn3:
					case R.id.nearestTimeBtn2:
					case R.id.nearestTimeBtn1:
						// The tag is an offset in 15-minute steps, put there by the long-click
						// listener; the cast assumes that listener has already tagged this button
						// with an Integer.
						timeOffset = ((Integer)v.getTag()).intValue();
						break;
					// Hides the dialog. The step below still runs, so with a thumb selected it
					// applies offset 0 and clears the selection.
					case R.id.nearestTimeDialogInDirAccesItemBgBtn:
						DirAccessListItem.this.timeRangeOffsetDialog.setVisibility(View.GONE);
						break;
					default:
						break;
				}
				
				if(DirAccessListItem.this.thumbClickOn != null){
					// Apply the time offset to the long-clicked thumb
					
					if(DirAccessListItem.this.thumbClickOn == Thumb.MAX){
						// Example: max at 40 (600 minutes) plus a button tagged 2 gives 42, and
						// the label then shows formatMinutesToTime(630).
						DirAccessListItem.this.rangeSeekBar.setSelectedMaxValue(DirAccessListItem.this.rangeSeekBar.getSelectedMaxValue()+ timeOffset);
						updateRangeInfoTexts();
						DirAccessListItem.this.timeRangeOffsetDialog.setVisibility(View.GONE);
						DirAccessListItem.this.thumbClickOn = null;
					} else {
						// Any thumb other than MAX is treated as the min thumb.
						DirAccessListItem.this.rangeSeekBar.setSelectedMinValue(DirAccessListItem.this.rangeSeekBar.getSelectedMinValue() + timeOffset );
						updateRangeInfoTexts();
						DirAccessListItem.this.timeRangeOffsetDialog.setVisibility(View.GONE);
						DirAccessListItem.this.thumbClickOn = null;
					}
				}

				
			}			
		};
		
		nearestTimeBtn1.setOnClickListener(clickListener);
		nearestTimeBtn2.setOnClickListener(clickListener);
		nearestTimeBtn3.setOnClickListener(clickListener);
		nearestTimeBtn4.setOnClickListener(clickListener);
		nearestTimeDialogBgBtn.setOnClickListener(clickListener);
	}
	
	
	// Call this method when we want to easily update the dir item
	public void update(Category dir){
		mDir = dir;
		dirName.setText(mDir.getName());
		
		// Update time
		rangeSeekBar.setSelectedMinValue((int)(mDir.getMinTime() / 15f));
		rangeSeekBar.setSelectedMaxValue((int)(mDir.getMaxTime() / 15f));
		
		// Update image
		InputStream ims = null;
		try {
			ims = mContext.getAssets().open(mDir.getImg());
			// Load image as a Bitmap and set it to ImageView
			dirImg.setImageBitmap(ImageHelper.decodeStream(ims, 70));
		} catch (IOException e) {
			// A user-made folder's image is a colour number, not an asset, as in FolderButton.
			dirImg.setImageBitmap(HelperUtils.getIconsBackgroundBitmap(getResources(), BaseActivity.getBaseFolderBGNum(mDir.getImg())));
		}
		
		// Also writes the rounded times into the new mDir, so it matches the bar at once.
		updateRangeInfoTexts();
	}
	
	public int getMinRangeTime(){
		// Converts steps to minutes: step 96 gives 1440.
		return rangeSeekBar.getSelectedMinValue()*15;
	}
	
	public int getMaxRangeTime(){
		return rangeSeekBar.getSelectedMaxValue()*15;
	}
	
	public Category getCategory(){
		// Copies the bar's current selection into the category before returning it, so callers
		// always get the times that are shown.
		mDir.setMinTime(getMinRangeTime());
		mDir.setMaxTime(getMaxRangeTime());
		return mDir;
	}
	
	private void initRangeSeekBar(){
        
        // 6*16 is 96 steps; at 15 minutes per step the bar spans 1440 minutes.
        rangeSeekBar = new RangeSeekBar<Integer>(0, 6*16, mContext);
        
        rangeSeekBar.setOnRangeSeekBarChangeListener(new OnRangeSeekBarChangeListener<Integer>() {
                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                        // handle changed range values
                	updateRangeInfoTexts();
                }
        });

        rangeSeekBar.setOnRangeSeekBarThumbLongClickListener(new RangeSeekBar.OnRangeSeekBarLongClickListener() {
            public void onRangeSeekBarLongClick(Thumb thumb){
            	
            	// Remembered so that the next dialog click knows which thumb to move.
            	DirAccessListItem.this.thumbClickOn = thumb;
            	
            	int timeValue;
            	
            	// Get value of the thumb which must be changed
            	if( thumb == Thumb.MIN){
            		timeValue = rangeSeekBar.getSelectedMinValue();
            	} else {
            		timeValue = rangeSeekBar.getSelectedMaxValue();
            	}
            	
            	// Offsets offered depend on how close the value is to the ends of the range (0..96)
            	
            	if( timeValue > 1 && timeValue < 95 ){
            		// Prepare dialog
					nearestTimeBtn1.setText(HelperUtils.formatMinutesToTime((timeValue-1)*15));
					// For values 2..94 the buttons offer -1, 0, +1 and +2 steps; at 2 the lowest
					// choice lands on 1 and at 94 the highest lands on 96, so every choice stays
					// within 0..96.
					nearestTimeBtn1.setTag(Integer.valueOf(-1));
					
					nearestTimeBtn2.setText(HelperUtils.formatMinutesToTime((timeValue+0)*15));
					nearestTimeBtn2.setTag(Integer.valueOf(0));
					
					nearestTimeBtn3.setText(HelperUtils.formatMinutesToTime((timeValue+1)*15));
					nearestTimeBtn3.setTag(Integer.valueOf(1));
					
					nearestTimeBtn4.setText(HelperUtils.formatMinutesToTime((timeValue+2)*15));
					nearestTimeBtn4.setTag(Integer.valueOf(2));
            	} else if ( timeValue == 0 ){
            		// At 0 there is no step down, so the choices shift to 0..+3.
            		nearestTimeBtn1.setText(HelperUtils.formatMinutesToTime((timeValue+0)*15));
					nearestTimeBtn1.setTag(Integer.valueOf(0));
					
					nearestTimeBtn2.setText(HelperUtils.formatMinutesToTime((timeValue+1)*15));
					nearestTimeBtn2.setTag(Integer.valueOf(1));
					
					nearestTimeBtn3.setText(HelperUtils.formatMinutesToTime((timeValue+2)*15));
					nearestTimeBtn3.setTag(Integer.valueOf(2));
					
					nearestTimeBtn4.setText(HelperUtils.formatMinutesToTime((timeValue+3)*15));
					nearestTimeBtn4.setTag(Integer.valueOf(3));
            	} else if ( timeValue == 1 ){
            		// At 1 the middle-case set -1..+2 still fits, since -1 lands exactly on 0.
            		nearestTimeBtn1.setText(HelperUtils.formatMinutesToTime((timeValue-1)*15));
					nearestTimeBtn1.setTag(Integer.valueOf(-1));
					
					nearestTimeBtn2.setText(HelperUtils.formatMinutesToTime((timeValue+0)*15));
					nearestTimeBtn2.setTag(Integer.valueOf(0));
					
					nearestTimeBtn3.setText(HelperUtils.formatMinutesToTime((timeValue+1)*15));
					nearestTimeBtn3.setTag(Integer.valueOf(1));
					
					nearestTimeBtn4.setText(HelperUtils.formatMinutesToTime((timeValue+2)*15));
					nearestTimeBtn4.setTag(Integer.valueOf(2));
            	} else if ( timeValue == 96 ){
            		// At the top value 96 the choices run -3..0, so none goes past the end.
            		nearestTimeBtn1.setText(HelperUtils.formatMinutesToTime((timeValue-3)*15));
					nearestTimeBtn1.setTag(Integer.valueOf(-3));
					
					nearestTimeBtn2.setText(HelperUtils.formatMinutesToTime((timeValue-2)*15));
					nearestTimeBtn2.setTag(Integer.valueOf(-2));
					
					nearestTimeBtn3.setText(HelperUtils.formatMinutesToTime((timeValue-1)*15));
					nearestTimeBtn3.setTag(Integer.valueOf(-1));
					
					nearestTimeBtn4.setText(HelperUtils.formatMinutesToTime((timeValue+0)*15));
					nearestTimeBtn4.setTag(Integer.valueOf(0));
				} else if ( timeValue == 95 ){
					// At 95 a +2 would give 97, so the set shifts to -2..+1.
					nearestTimeBtn1.setText(HelperUtils.formatMinutesToTime((timeValue-2)*15));
					nearestTimeBtn1.setTag(Integer.valueOf(-2));
					
					nearestTimeBtn2.setText(HelperUtils.formatMinutesToTime((timeValue-1)*15));
					nearestTimeBtn2.setTag(Integer.valueOf(-1));
					
					nearestTimeBtn3.setText(HelperUtils.formatMinutesToTime((timeValue+0)*15));
					nearestTimeBtn3.setTag(Integer.valueOf(0));
					
					nearestTimeBtn4.setText(HelperUtils.formatMinutesToTime((timeValue+1)*15));
					nearestTimeBtn4.setTag(Integer.valueOf(1));
				}
            	
            	// Shown after every long click; for a value outside 0..96 the buttons would keep
            	// the texts and tags from an earlier long click.
            	DirAccessListItem.this.timeRangeOffsetDialog.setVisibility(View.VISIBLE);
            }
        });
		
		
		ViewGroup layout = (ViewGroup) findViewById(R.id.DirAccessListItemRelativeLayout);
        // LayoutParams sizes are raw pixels: the bar is 350 px wide, aligned to the top-left of
        // the time-range background, then moved 82 px right and 7 px up.
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(350, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_LEFT, R.id.dirAccessTimeRangeBg);
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.dirAccessTimeRangeBg);
        params.topMargin = -7;
        params.leftMargin = 82;
        // Inserting at the dialog's index places the bar before the dialog in child order, so the
        // dialog draws over the bar when it is visible.
        layout.addView(rangeSeekBar,layout.indexOfChild(timeRangeOffsetDialog),params);
        
        // Set up min and max progress according to the category
        rangeSeekBar.setSelectedMinValue((int)(mDir.getMinTime() / 15f));
        // Same truncating conversion from minutes to steps as in update, so the bar starts at the
        // category's stored window.
        rangeSeekBar.setSelectedMaxValue((int)(mDir.getMaxTime() / 15f));
	}
	
	private void updateRangeInfoTexts(){
		// Example: a min value of 32 is shown as formatMinutesToTime(480).
		minRangeTimeInfoText.setText(HelperUtils.formatMinutesToTime(rangeSeekBar.getSelectedMinValue()*15));
		maxRangeTimeInfoText.setText(HelperUtils.formatMinutesToTime(rangeSeekBar.getSelectedMaxValue()*15));
		// Writing back here keeps mDir in step with every label refresh, so the category never
		// lags behind the shown times.
		mDir.setMinTime(getMinRangeTime());
		mDir.setMaxTime(getMaxRangeTime());
	}
	
	private void initElements(){
		Typeface typeface = IKidsApplication.getApplication(mContext).getFont();
		ViewGroup relativeLayout = (ViewGroup) findViewById(R.id.DirAccessListItemRelativeLayout);
		// Only direct children of the root layout are visited, so views nested inside child groups
		// do not get the font here.
		for (int i = 0; i < relativeLayout.getChildCount(); i++) {
			View child = relativeLayout.getChildAt(i);
			if (child instanceof TextView) {
				((TextView) child).setTypeface(typeface);
			}
		}
		
		dirName = (TextView)findViewById(R.id.dirLabel);
		
		// Dir image
		dirImg = (ImageView)findViewById(R.id.dirIcon);
		
		// Time range
		minRangeTimeInfoText = (TextView)findViewById(R.id.dirAccessMinRangeTimeInfoText);
		maxRangeTimeInfoText = (TextView)findViewById(R.id.dirAccessMaxRangeTimeInfoText);
		
		// Setup
		dirName.setText(mDir.getName());
		InputStream ims = null;
		try {
			// The image name is tried first as an asset path; an IOException falls through to the
			// colour background below.
			ims = mContext.getAssets().open(mDir.getImg());
			// Load image as a Bitmap and set it to ImageView
			dirImg.setImageBitmap(ImageHelper.decodeStream(ims, 70));
		} catch (IOException e) {
			// A user-made folder's image is a colour number, not an asset, as in FolderButton.
			dirImg.setImageBitmap(HelperUtils.getIconsBackgroundBitmap(getResources(), BaseActivity.getBaseFolderBGNum(mDir.getImg())));
		}
		dirImg.setBackgroundResource(android.R.color.transparent);
		
		// Time offset dialog
		timeRangeOffsetDialog = (RelativeLayout)findViewById(R.id.nearestTimeDialogInDirAccesItem);
		nearestTimeBtn1 = (Button)findViewById(R.id.nearestTimeBtn1);
		nearestTimeBtn2 = (Button)findViewById(R.id.nearestTimeBtn2);
		nearestTimeBtn3 = (Button)findViewById(R.id.nearestTimeBtn3);
		nearestTimeBtn4 = (Button)findViewById(R.id.nearestTimeBtn4);
		nearestTimeDialogBgBtn = (ImageView)findViewById(R.id.nearestTimeDialogInDirAccesItemBgBtn);
	}
}
