/*
 * Shows the nearest_time_popup layout with its four time buttons looked up and kept.
 */
package ru.norlevo.ikidslight.view;

import android.content.Context;
import android.widget.Button;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;

public class NearestTimePopup extends BaseDialog
{
	private Button mNearestTime1;
	private Button mNearestTime2;
	private Button mNearestTime3;
	private Button mNearestTime4;
	
	public NearestTimePopup(Context context)
	{
		super(context, R.layout.nearest_time_popup);
		// Unlike the other popups here, a touch outside this dialog dismisses it.
		setCanceledOnTouchOutside(true);
	}
	
	
	@Override
	public void initElements()
	{
		IKidsApplication.getApplication(mContext).getFont();
		
		mNearestTime1 = (Button)findViewById(R.id.nearestTimeBtn1);
		mNearestTime2 = (Button)findViewById(R.id.nearestTimeBtn2);
		mNearestTime3 = (Button)findViewById(R.id.nearestTimeBtn3);
		mNearestTime4 = (Button)findViewById(R.id.nearestTimeBtn4);
	} // initElements
	
	@Override
	public void initListeners() {
	}

}
