/*
 * Shows a full-screen settings dialog that toggles Wi-Fi and Bluetooth, drives system volume and
 * screen brightness through seek bars, and edits the child profile (name, sex, birth date, hobby,
 * avatar) stored through HelperUtils. Callers reach it through showSettings, which keeps a single
 * static instance and its context. The constructor registers a receiver for radio state changes
 * and starts a one-second timer whose ticks go through a Handler to refresh the volume and
 * brightness controls. Dismissing unregisters the receiver, stops the timer and records the
 * current radio states, and the dismiss listener then clears the static instance.
 */
package ru.norlevo.ikidslight.view;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.helper.ImageHelper;
import ru.norlevo.ikidslight.interfaces.BaseDialogInterface;

public class SettingsPopup extends Dialog implements TextView.OnEditorActionListener, BaseDialogInterface,
		View.OnClickListener {

	/**
	 * Context of the current instance, which showSettings compares against to decide whether a new
	 * dialog must be built; it is also cast to Activity and BaseActivity elsewhere.
	 */
	private static Context mContext;
	/**
	 * Single live dialog, set by the constructor and cleared by the dismiss listener.
	 */
	private static SettingsPopup mInstance;
	
	WifiManager wifi;
	BluetoothAdapter bluetooth;
	AudioManager audioManager;
	ImageView wifiSwitcher;
	ImageView bluetoothSwitcher;
	SeekBar seekBarVolume;
	SeekBar seekBarBrightness;
	CheckBox autoBrightCheckBox;
	private RelativeLayout mBackground;
	EditText txtChildName;
	EditText txtChildBirthDay;
	EditText txtChildBirthMonth;
	EditText txtChildBirthYear;
	EditText txtChildHobby;
	RadioGroup rgChildSex;	
	private String mPhoto = null;

	ImageView childAvatar;

	private Toast mPopupMessage;
	
	Button btnSaveProfile;
	Button btnAccessPoints;
	Button btnClose;
	Button btnChangeAvatar;
	Button btnParentSettings;
	
	Button changeBgButton;
	Button changeMenuBgButton;
	Button changeIconsBgButton;
	
	Window window;
	
	Paint textPaint;
	
	/**
	 * Set after the first Wi-Fi broadcast that is not part of initialization, so that broadcast
	 * raises no toast.
	 */
	private boolean firstWifiBroadkast = false;

	/**
	 * Builds the dialog and wires all state. It must run with an Activity context, because the
	 * window and the later BaseActivity casts depend on it.
	 */
	private SettingsPopup(Context context)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mContext = context;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.popup_settings);
		mInstance = this;
				
		// One Toast is created and reused, so a new message replaces the text of the one on screen
		// instead of stacking toasts.
		if(mPopupMessage == null)
		{
			mPopupMessage = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
			mPopupMessage.setDuration(Toast.LENGTH_LONG);
		}
		
		setOnDismissListener(new OnDismissListener() 
		{			
			public void onDismiss(DialogInterface dialog) 
			{
				// Clearing the static instance makes the next showSettings call build a fresh
				// dialog.
				mInstance = null;
				mPopupMessage.cancel();
			}
		});
		
		wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		bluetooth = BluetoothAdapter.getDefaultAdapter();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		// Soft-input modes and brightness changes go to the hosting activity's window, not to the
		// dialog's own window. The second call replaces the first and leaves pan mode with the
		// keyboard hidden.
		window = ((Activity) mContext).getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);							
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Seek units per system volume step. The division is integer division, so for a maximum of
		// 7 steps 100 / 7 gives 14 and volume 3 shows as progress 42.
		volDel = (int) Math.ceil(100 / 
				audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));
		// seek bar range (100) over system brightness range (255)
		brightDel = 100f / 255f;
		
				
		// Media button, Bluetooth state and Wi-Fi state actions are registered, but the receiver
		// only acts on the last two.
		IntentFilter iFilter = new IntentFilter(); 
        iFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        iFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        iFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        
        // This registration is undone in dismiss, so each constructed dialog must be dismissed to
        // release it.
        mContext.registerReceiver(broadcastReceiver, iFilter); 
                
        // The first tick comes after one second and then once a second. TimerTask runs on a
        // background thread, so it only posts a message, and the Handler created here updates the
        // views on this thread.
        timer = new Timer();
        timer.schedule(new TimerTask()
        {           
            @Override
            public void run()
            {
                handler.sendEmptyMessage(0);
            }
        }, 1000, 1000);

        handler = new Handler(){
            public void handleMessage(Message msg){
                updateBrightAndVol();
            }
        };
		
		initElements();
		initListeners();
		
		// Initial sync; passing true suppresses the state toasts while the dialog opens.
		updateBrightAndVol();
		updateWifiSwitcher(true);
		updateBluetoothSwitcher(true);
	}	

	public void showPopupMessage(int id)
	{
		mPopupMessage.setText(id);
		mPopupMessage.show();
	}
	
	/**
	 * Reuses the existing dialog for the same context and builds a new one when none exists or the
	 * context differs. In both of those cases the constructor assigns mInstance before show is
	 * called.
	 */
	public static void showSettings(Context context)
	{
		if(mInstance == null)
		{
			new SettingsPopup(context);
		}
		else
		{
			if(!mContext.equals(context))
			{
				new SettingsPopup(context);
			}
		}			
		mInstance.show();
	}
	
	public static SettingsPopup getInstance()
	{
		return mInstance;
	}
	
    /**
     * Runs for every close path, including Save and the background buttons. The receiver is
     * unregistered and the timer cancelled before the radio states are saved.
     */
    @Override  
    public void dismiss()
    {    	 
    	mContext.unregisterReceiver(broadcastReceiver);
    	timer.cancel();
    	saveSettings();
        super.dismiss();  
    }    
        
    /**
     * Looks up the views and fills the profile fields from HelperUtils. It must run before
     * initListeners, which uses the views found here.
     */
    @Override
    public void initElements()
    {    	 
		mBackground = (RelativeLayout) findViewById(R.id.popup_bg_layout);
		if(mBackground != null)
		{
			mBackground.setBackgroundResource(R.drawable.bg);
		}
		wifiSwitcher = (ImageView)findViewById(R.id.wifiSwitcher);
		bluetoothSwitcher = (ImageView)findViewById(R.id.bluetoothSwitcher);
		seekBarVolume = (SeekBar)findViewById(R.id.volumeBar);
		seekBarBrightness = (SeekBar)findViewById(R.id.brightnessBar);
		autoBrightCheckBox = (CheckBox)findViewById(R.id.autoBrightnessCheckBox);
		
        Typeface typeface = IKidsApplication.getApplication(mContext).getFont();        
        IKidsApplication.getApplication(mContext).getEditFieldFont();
        
        rgChildSex = (RadioGroup)findViewById(R.id.childSexRadioGroup);
        // Radio button 0 is the boy option and 1 the girl option. saveProfile reads the choice
        // back by the radioButtonChildBoy id, so the layout order must match.
        if (HelperUtils.isMale()) {
			//Мальчик
        	((RadioButton) rgChildSex.getChildAt(0)).setChecked(true);
        } else {
			//Девочка
			((RadioButton) rgChildSex.getChildAt(1)).setChecked(true);
		}        
		childAvatar = (ImageView) findViewById(R.id.childAvatar);

		mPhoto = HelperUtils.getPhoto();
		setAvatar(mPhoto);
       
        ViewGroup relativeLayout =  (ViewGroup) findViewById(R.id.popup_bg_layout);
        
        // The font is applied only to direct children of the background layout. Buttons and
        // EditTexts count here because they are TextView subclasses, and a RadioGroup gets it on
        // its first two buttons.
        for(int i = 0; i < relativeLayout.getChildCount(); i++)
        {
            View child = relativeLayout.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            }
            if (child instanceof RadioGroup) {
                ((RadioButton) ((RadioGroup) child).getChildAt(0)).setTypeface(typeface);
                ((RadioButton) ((RadioGroup) child).getChildAt(1)).setTypeface(typeface);
            }
        }
        btnClose = (Button) findViewById(R.id.btnSettingsClose);        
		btnSaveProfile = (Button) findViewById(R.id.btnSaveProfile);
        btnAccessPoints = (Button) findViewById(R.id.btnAccessPoints);
        btnParentSettings = (Button) findViewById(R.id.btnParentSettings);
        btnChangeAvatar = (Button) findViewById(R.id.btnChangeAvatar);
        txtChildName = (EditText) findViewById(R.id.childName);
        // Each field hides the keyboard when its editor action fires, through onEditorAction.
        txtChildName.setOnEditorActionListener(this);
        txtChildName.setText(HelperUtils.getName());
        txtChildBirthDay = (EditText) findViewById(R.id.childBirthDay);
        txtChildBirthDay.setOnEditorActionListener(this);
        txtChildBirthDay.setText(HelperUtils.getBirthDay());
        txtChildBirthMonth = (EditText) findViewById(R.id.childBirthMonth);
        txtChildBirthMonth.setOnEditorActionListener(this);
        txtChildBirthMonth.setText(HelperUtils.getBirthMonth());
        txtChildBirthYear = (EditText) findViewById(R.id.childBirthYear);
        txtChildBirthYear.setOnEditorActionListener(this);
        txtChildBirthYear.setText(HelperUtils.getBirthYear());
        txtChildHobby = (EditText) findViewById(R.id.childHobby);
        txtChildHobby.setOnEditorActionListener(this);
        txtChildHobby.setText(HelperUtils.getHobby());

        changeBgButton = (Button)findViewById(R.id.settingsPopupChangeBgBtn);
        changeMenuBgButton = (Button)findViewById(R.id.settingsPopupChangeMenuBgBtn);
        changeIconsBgButton = (Button)findViewById(R.id.settingsPopupChangeIconsBgBtn);
    }

    @Override
    public void initListeners()
    {
    	wifiSwitcher.setOnClickListener(this);
    	bluetoothSwitcher.setOnClickListener(this);
    	btnSaveProfile.setOnClickListener(this);
    	btnClose.setOnClickListener(this);
    	btnChangeAvatar.setOnClickListener(this);
    	btnParentSettings.setOnClickListener(this);
    	btnAccessPoints.setOnClickListener(this);
    	changeBgButton.setOnClickListener(this);
    	changeMenuBgButton.setOnClickListener(this);
    	changeIconsBgButton.setOnClickListener(this);

    	
        seekBarVolume.setOnSeekBarChangeListener(onDragListener);
        seekBarBrightness.setOnSeekBarChangeListener(onDragListener);
        autoBrightCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
    }    
    /**
     * Clears both BaseActivity photo-source flags before asking the activity to show the avatar
     * source chooser.
     */
    private void openSelectFotoSource() {
    	BaseActivity.isRegistrationFoto = false;
    	BaseActivity.isSettingsFoto = false;
    	((BaseActivity) mContext).showAvatarSourcePopup();    	
	}
    
    /**
     * Stores name, sex and hobby at once, then validates the birth date. The dialog closes only if
     * the date is valid, and the photo is stored in either case.
     */
    private void saveProfile() {
    	boolean isOk = true;
    	HelperUtils.setName(txtChildName.getText().toString());
    	HelperUtils.setMale((rgChildSex.getCheckedRadioButtonId() == R.id.radioButtonChildBoy));
    	HelperUtils.setHobby(txtChildHobby.getText().toString());
        
        try {    
			Calendar time = Calendar.getInstance();
			// The day is set to 1 before the year and month so that the calendar does not roll
			// over. For example, on the 31st, setting the month to February would otherwise move
			// the date into March before getActualMaximum is read.
			time.set(Calendar.DAY_OF_MONTH, 1);
        	int childBirthDay = Integer.parseInt(txtChildBirthDay.getText().toString());
        	// Entered months run 1 to 12, so input 2 becomes 1 and input 13 becomes 12, which the
        	// range check below rejects.
        	int childBirthMonth = Integer.parseInt(txtChildBirthMonth.getText().toString()) - 1; //Месяцы в Calendar считаются с 0, а вводятся с 1
        	int childBirthYear = Integer.parseInt(txtChildBirthYear.getText().toString());
		    if (childBirthMonth > 11 || childBirthMonth < 0){
        		isOk = false;
		    	showPopupMessage(R.string.settings_popup_incorrect_month_text);
		    } else {
        		time.set(Calendar.YEAR, childBirthYear);			    				    
        		time.set(Calendar.MONTH, childBirthMonth);
        		// getActualMaximum gives the length of the chosen month, so day 29 passes for
        		// February 2020 and fails for February 2021.
        		if (childBirthDay < 1 || childBirthDay > time.getActualMaximum(Calendar.DAY_OF_MONTH)){
        			isOk = false;
        			showPopupMessage(R.string.settings_popup_incorrect_day_text);
        		} else {
	    			GregorianCalendar childBirthDate = new GregorianCalendar(childBirthYear, childBirthMonth, childBirthDay);
	    			HelperUtils.setBirthDate(childBirthDate.getTimeInMillis());
        		}
		    }
		} catch (Exception e) {
			isOk = false;
			showPopupMessage(R.string.settings_popup_incorrect_date_text);
		}
        HelperUtils.setPhoto(mPhoto);		

		if (isOk)
        	dismiss();
    }
    
    /**
     * Records whether each radio is on. When the device has no Bluetooth adapter, Bluetooth is
     * stored as off.
     */
    private void saveSettings()
    {
    	if(bluetooth == null)
    		HelperUtils.setBluetoothOn(false);
    	else
    		HelperUtils.setBluetoothOn(bluetooth.isEnabled());
        HelperUtils.setWiFiOn(wifi.isWifiEnabled());
    }
    
    
    /**
     * A null path shows the default avatar and leaves mPhoto unchanged. Any other path is kept in
     * mPhoto even when decoding fails and the default image is shown.
     */
    public void setAvatar(String path)
    {
    	if (path == null)
		{
	        childAvatar.setImageResource(R.drawable.def_avatar);
		}
    	else
    	{
    		mPhoto = path;
    		Bitmap bmp = ImageHelper.decodeFile(path, ImageHelper.AVATAR_IMAGE_SIZE);
    		if (bmp == null)
    		{
    			childAvatar.setImageResource(R.drawable.def_avatar);
    		}
    		else
    		{
    			childAvatar.setImageBitmap(bmp);
    		}
    	}
    }
    
    /**
     * Shows the adapter state on the switch. The switch is disabled while the adapter is turning
     * on or off and enabled again once a stable state arrives. Toasts appear only for
     * broadcast-driven calls, and nothing happens without an adapter.
     */
    private void updateBluetoothSwitcher(Boolean initialize)
    {
    	int message = 0;
    	
    	if(bluetooth != null)
    	{
	    	if(bluetooth.getState() == BluetoothAdapter.STATE_TURNING_ON)
	    	{
	    		bluetoothSwitcher.setEnabled(false);
	    		message = R.string.settings_popup_bluetooth_turning_on_text;
	    	}
	    	else if(bluetooth.getState() == BluetoothAdapter.STATE_ON)
	    	{
	    		bluetoothSwitcher.setEnabled(true);
	    		bluetoothSwitcher.setBackgroundResource(R.drawable.switcher_on);
	    		message = R.string.settings_popup_bluetooth_on_text;
	    	}
	    	else if(bluetooth.getState() == BluetoothAdapter.STATE_TURNING_OFF)
	    	{
	    		bluetoothSwitcher.setEnabled(false);
	    		message = R.string.settings_popup_bluetooth_turning_off_text;
	    	}
	    	else if(bluetooth.getState() == BluetoothAdapter.STATE_OFF)
	    	{
	    		bluetoothSwitcher.setEnabled(true);
	    		bluetoothSwitcher.setBackgroundResource(R.drawable.switcher_off);
	    		message = R.string.settings_popup_bluetooth_off_text;
	    	}
	    	    	
	    	if(!initialize && message != 0)
	    	{
	    		showPopupMessage(message);
	    	}
    	}
    }
    
    /**
     * Called once at start and on every timer tick. setProgress and setChecked also fire the
     * listeners below, and onProgressChanged ignores fromUser, so each refresh writes the values
     * back to the system.
     */
    private void updateBrightAndVol()
    {
    	seekBarVolume.setProgress(volDel * audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));
    	// A system brightness of 255 maps to progress 100 and 128 maps to 50.2, which rounds to
    	// 50.
    	seekBarBrightness.setProgress((int) Math.round(Settings.System.getInt(
    			mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0) * brightDel));
    	autoBrightCheckBox.setChecked(
    			Settings.System.getInt(
    					mContext.getContentResolver(), 
    					Settings.System.SCREEN_BRIGHTNESS_MODE, 
    					Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    	
    	// This only disables the slider. Enabling it again is left to the checkbox listener when
    	// auto mode is turned off.
    	if(autoBrightCheckBox.isChecked())
    		seekBarBrightness.setEnabled(false);
    }
    
    /**
     * Same pattern as the Bluetooth switch, but driven by the Wi-Fi state. Apart from
     * initialization, the first call is skipped because the Wi-Fi state action is a sticky
     * broadcast and is delivered as soon as the receiver registers.
     */
    private void updateWifiSwitcher(boolean initialize)
    {
    	int message = 0;
    	
    	if(wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLING)
    	{
    		wifiSwitcher.setEnabled(false);
    		message = R.string.settings_popup_wifi_turning_on_text;
    	}
    	else if(wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
    	{
    		wifiSwitcher.setEnabled(true);
    		wifiSwitcher.setBackgroundResource(R.drawable.switcher_on);
    		message = R.string.settings_popup_wifi_on_text;
    	}
    	else if(wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLING)
    	{
    		wifiSwitcher.setEnabled(false);
    		message = R.string.settings_popup_wifi_turning_off_text;
    	}
    	else if(wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED)
    	{
    		wifiSwitcher.setEnabled(true);
    		wifiSwitcher.setBackgroundResource(R.drawable.switcher_off);
    		message = R.string.settings_popup_wifi_off_text;
    	}
    	
    	if(!initialize && message != 0)
    	{
    		if(firstWifiBroadkast == true)
    			showPopupMessage(message);
    		else
    			firstWifiBroadkast = true;
    	}
    }    
    
    /**
     * Seek units per system brightness unit, which is 100/255, set in the constructor.
     */
    private double brightDel;
    private int volDel;
    private Timer timer;
    Handler handler;
    
    /**
     * Sends Wi-Fi and Bluetooth state changes to the matching switch update with initialize set to
     * false, so the user sees a toast.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
        		updateWifiSwitcher(false);
        	else if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
        		updateBluetoothSwitcher(false);
        }
    };
    
    final SeekBar.OnSeekBarChangeListener onDragListener = new SeekBar.OnSeekBarChangeListener()
    {		
		public void onStopTrackingTouch(SeekBar seekBar) {}
		public void onStartTrackingTouch(SeekBar seekBar) {}
		// Both bars share this listener and are told apart by view id.
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			switch(seekBar.getId())
			{
				case R.id.volumeBar:
					// Converts progress back to a volume step by integer division. With 14 units
					// per step, progress 50 gives step 3.
					audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 
						(int) Math.floor(seekBarVolume.getProgress() / volDel), 0);
					break;
					
				case R.id.brightnessBar:
					
					WindowManager.LayoutParams lp = window.getAttributes();
										
					// Brightness is written only in manual mode, so moving the slider while auto
					// mode is on has no effect.
					if(Settings.System.getInt(mContext.getContentResolver(),
		    			    Settings.System.SCREEN_BRIGHTNESS_MODE, 
		    			    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) != Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) 
		    		{
						// A progress of 0 gives a window brightness of 0.01 rather than 0. The
						// system value is the inverse mapping, so progress 50 becomes 50 /
						// (100/255) = 127.5, which rounds to 128.
						lp.screenBrightness = Math.max(0.01f, seekBarBrightness.getProgress()  / 100f);
						Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,  
								(int) Math.round(seekBarBrightness.getProgress() / brightDel));
						window.setAttributes(lp);	
	
						// Moving the slider in manual mode clears the auto checkbox if it was
						// still shown as checked.
						if(autoBrightCheckBox.isChecked())
							autoBrightCheckBox.setChecked(false);
		    		}
					break;
			}			
		}
	};
	
	final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
		
		// Checking switches the system to automatic brightness and removes the window override.
		// Unchecking switches back to manual and applies the slider's current value to both the
		// window and the system setting, using the same mapping as the slider.
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			if (isChecked) 
			{
				WindowManager.LayoutParams lp = window.getAttributes();
				
				Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 
						Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
				
				lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
				
				window.setAttributes(lp);
				seekBarBrightness.setEnabled(false);
			} 
			else
			{
				seekBarBrightness.setEnabled(true);
				Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 
						Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.screenBrightness = Math.max(0.01f, seekBarBrightness.getProgress()  / 100f);
				
				Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,  
						(int) Math.round(seekBarBrightness.getProgress() / brightDel));
				
				window.setAttributes(lp);	
			} 			
		}
	};
				
	/**
	 * The radio switches only request a change and stay disabled until the state broadcast
	 * re-enables them. The three background buttons open their popup on the activity and then
	 * close this dialog.
	 */
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.wifiSwitcher:
				// Inverts the current Wi-Fi state.
				if(!wifi.isWifiEnabled())
						wifi.setWifiEnabled(true);					
				else
					wifi.setWifiEnabled(false);					
				wifiSwitcher.setEnabled(false);
				break;
			case R.id.bluetoothSwitcher:
				if(bluetooth == null)
				{
					showPopupMessage(R.string.settings_popup_bluetooth_missed_text);
				}
				else
				{
					if(!bluetooth.isEnabled())
						bluetooth.enable();
					else
						bluetooth.disable();
					
					bluetoothSwitcher.setEnabled(false);
				}
				break;
			case R.id.btnSettingsClose:
				dismiss();
				break;
			case R.id.btnParentSettings:
				PasswordPopup.showPopup(mContext, PasswordPopup.PARENT_SETINGS);
				break;
			case R.id.btnSaveProfile:
				saveProfile();
				break;
			case R.id.btnAccessPoints:
				// The access point list opens only when Wi-Fi is fully enabled; otherwise the tap
				// does nothing.
				if(wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
					((BaseActivity)mContext).showAccessPointsPopup();
				break;
			case R.id.btnChangeAvatar:
				openSelectFotoSource();
				break;
			case R.id.settingsPopupChangeBgBtn:
				((BaseActivity)mContext).showChangeBgPopup();
				dismiss();
				break;
			case R.id.settingsPopupChangeMenuBgBtn:
				((BaseActivity)mContext).showChangeMenuBgPopup();
				dismiss();
				break;
			case R.id.settingsPopupChangeIconsBgBtn:
				((BaseActivity)mContext).showChangeIconsBgPopup();
				dismiss();
				break;	
		}
	}

    public void hideKeyBoard(TextView v) 
    {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);  
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);        
    }

    /**
     * Returning false lets the field's default editor action still run after the keyboard is
     * hidden.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        hideKeyBoard(v);
        return false;
    }
}
