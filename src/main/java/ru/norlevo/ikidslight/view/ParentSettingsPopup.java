/*
 * Builds the parent settings popup, where a parent edits the maximum session length, the minimum
 * pause and the daily allowed time range, and opens the other parent tools. Each time value is
 * kept in 15-minute steps: the two SeekBars and a RangeSeekBar of 0..96 steps are converted to
 * minutes by multiplying by 15. A long press on a seek bar or a range thumb records which control
 * was pressed in seekBarLongPressOn or thumbClickOn and shows a small overlay with offset buttons;
 * one shared click listener applies the chosen step offset to that control. showDialog shows or
 * hides an overlay and disables or re-enables the main controls, and hiding an overlay clears both
 * long-press targets. Save writes every value through HelperUtils, notifies the BaseActivity and
 * dismisses the popup.
 */
package ru.norlevo.ikidslight.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.ScreenElements.RangeSeekBar;
import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.interfaces.BaseDialogInterface;

public class ParentSettingsPopup extends BaseDialog implements BaseDialogInterface {
    private Button btnSave, btnSafeSites, btnDirAccess, btnChangePass;
    private View btnChangeLanguage;
    private View btnShowStatistics;
    /**
     * Max session progress p means (p + 1) * 15 minutes; min pause progress p means p * 15
     * minutes.
     */
    private SeekBar maxSesionTimeSeekBar, minPauseTimeSeekBar;

    private TextView maxSessionTimeInfoText, minPauseTimeInfoText,
            minRangeTimeInfoText, maxRangeTimeInfoText;

    protected View mCurrView;
    private Handler mHandler;
    private Timer mTimer;
    /**
     * Daily range slider built in code; each unit is 15 minutes, so 0..96 covers 0..1440 minutes.
     */
    private RangeSeekBar<Integer> rangeSeekBar;
    /**
     * Overlay with ±15 and ±30 minute buttons, shown after a long press on one of the two
     * SeekBars.
     */
    private RelativeLayout timeOffsetDialog;
    private Button timeOffsetDialogPlus15minBtn, timeOffsetDialogPlus30minBtn;
    private Button timeOffsetDialogMinus15minBtn, timeOffsetDialogMinus30minBtn;
    private ImageView TimeDialogInParensSettingsBgBtn, nearestTimeDialogBgBtn;
    /**
     * Overlay with four nearest-time buttons, shown after a long press on a range thumb.
     */
    private RelativeLayout timeRangeOffsetDialog;
    private Button nearestTimeBtn1, nearestTimeBtn2, nearestTimeBtn3, nearestTimeBtn4;
    private Button btnClose;
    private TextView mBuildVersionText;

    /**
     * Seek bar whose long press opened timeOffsetDialog; null when no such overlay is active. It
     * takes precedence over thumbClickOn when a click offset is applied.
     */
    private View seekBarLongPressOn;
    /**
     * Range thumb whose long press opened timeRangeOffsetDialog; null when no such overlay is
     * active.
     */
    private RangeSeekBar.Thumb thumbClickOn;

    private Window window = ((Activity) mContext).getWindow();

    /**
     * The range slider and the info texts are set up here, so the views and seek bars assigned in
     * initElements must already exist when this body runs.
     */
    public ParentSettingsPopup(Context context) {
        super(context, R.layout.parent_settings_popup);

        initRangeSeekBar();

        updateMaxSessionUnfoText();
        updateMinPauseUnfoText();
        updateRangeInfoTexts();

        initFlagIcon();

        // The update check is started only while Wi-Fi is connected.
        if (isWifiOn())
            ((BaseActivity) mContext).checkForUpdate();
    }

    /**
     * Shows the flag for the saved language code, falling back to the device locale's language
     * when no code is saved.
     */
    private void initFlagIcon() {
        TypedArray languages_icons = mContext.getResources().obtainTypedArray(R.array.languages_icons);
        TypedArray languages_short = mContext.getResources().obtainTypedArray(R.array.languages_short);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        String loc_name = settings.getString("SELECTED_LANGUAGE", Locale.getDefault().getLanguage());

        ImageView image = (ImageView) findViewById(R.id.imgFlag);

        // If the code is not found in languages_short, index 0 stays selected and the first icon
        // in languages_icons is shown.
        int flag_index = 0;
        for (int i = 0; i < languages_short.length(); i++) {
            if (languages_short.getString(i).equals(loc_name)) {
                flag_index = i;
                break;
            }
        }
        // flag_usa is only the fallback when the entry at flag_index is not a resource reference.
        image.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), languages_icons.getResourceId(flag_index, R.drawable.flag_usa)));
        // TypedArrays must be recycled once read; both are used only within this method.
        languages_icons.recycle();
        languages_short.recycle();
    }

    /**
     * Returns true only when the Wi-Fi network info reports a connected state.
     */
    public final boolean isWifiOn() {
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }

    /**
     * Uses timeOffsetDialog and the nearest-time buttons, so initElements must have assigned them
     * before this runs.
     */
    private void initRangeSeekBar() {

        // Create the slider
        rangeSeekBar = new RangeSeekBar<Integer>(0, 96, mContext);
        // Any change of either thumb refreshes the two range labels.
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue,
                                                    Integer maxValue) {
                updateRangeInfoTexts();
            }
        });

        // Fills the four nearest-time buttons with candidate times around the pressed thumb; each
        // button's tag holds its step offset, which the click listener later adds to that thumb.
        rangeSeekBar.setOnRangeSeekBarThumbLongClickListener(new RangeSeekBar.OnRangeSeekBarLongClickListener() {
            @Override
            public void onRangeSeekBarLongClick(RangeSeekBar.Thumb thumb) {
                thumbClickOn = thumb;

                int timeValue;
                if (thumb == RangeSeekBar.Thumb.MIN)
                    timeValue = rangeSeekBar.getSelectedMinValue();
                else
                    timeValue = rangeSeekBar.getSelectedMaxValue();

                // For values 2..94 the buttons show one step below through two steps above, e.g.
                // value 47 gives 690, 705, 720 and 735 minutes with tags -1, 0, 1, 2. The edge
                // cases below shift the window so no candidate falls outside 0..96.
                if (timeValue > 1 && timeValue < 95) {

                    nearestTimeBtn1.setText(HelperUtils.formatMinutesToTime((timeValue - 1) * 15));
                    nearestTimeBtn1.setTag(-1);
                    nearestTimeBtn2.setText(HelperUtils.formatMinutesToTime((timeValue + 0) * 15));
                    nearestTimeBtn2.setTag(0);
                    nearestTimeBtn3.setText(HelperUtils.formatMinutesToTime((timeValue + 1) * 15));
                    nearestTimeBtn3.setTag(1);
                    nearestTimeBtn4.setText(HelperUtils.formatMinutesToTime((timeValue + 2) * 15));
                    nearestTimeBtn4.setTag(2);

                } else if (timeValue == 0) {
                    // At 0 there is nothing below, so the window is 0..3 steps (0, 15, 30, 45
                    // minutes).
                    nearestTimeBtn1.setText(HelperUtils.formatMinutesToTime((timeValue + 0) * 15));
                    nearestTimeBtn1.setTag(0);
                    nearestTimeBtn2.setText(HelperUtils.formatMinutesToTime((timeValue + 1) * 15));
                    nearestTimeBtn2.setTag(1);
                    nearestTimeBtn3.setText(HelperUtils.formatMinutesToTime((timeValue + 2) * 15));
                    nearestTimeBtn3.setTag(2);
                    nearestTimeBtn4.setText(HelperUtils.formatMinutesToTime((timeValue + 3) * 15));
                    nearestTimeBtn4.setTag(3);

                } else if (timeValue == 1) {
                    // At 1 the general window already fits, since one step below is 0.
                    nearestTimeBtn1.setText(HelperUtils.formatMinutesToTime((timeValue - 1) * 15));
                    nearestTimeBtn1.setTag(-1);
                    nearestTimeBtn2.setText(HelperUtils.formatMinutesToTime((timeValue + 0) * 15));
                    nearestTimeBtn2.setTag(0);
                    nearestTimeBtn3.setText(HelperUtils.formatMinutesToTime((timeValue + 1) * 15));
                    nearestTimeBtn3.setTag(1);
                    nearestTimeBtn4.setText(HelperUtils.formatMinutesToTime((timeValue + 2) * 15));
                    nearestTimeBtn4.setTag(2);

                } else if (timeValue == 96) {
                    // At 96 (1440 minutes) there is nothing above, so the window is 93..96.
                    nearestTimeBtn1.setText(HelperUtils.formatMinutesToTime((timeValue - 3) * 15));
                    nearestTimeBtn1.setTag(-3);
                    nearestTimeBtn2.setText(HelperUtils.formatMinutesToTime((timeValue - 2) * 15));
                    nearestTimeBtn2.setTag(-2);
                    nearestTimeBtn3.setText(HelperUtils.formatMinutesToTime((timeValue - 1) * 15));
                    nearestTimeBtn3.setTag(-1);
                    nearestTimeBtn4.setText(HelperUtils.formatMinutesToTime((timeValue + 0) * 15));
                    nearestTimeBtn4.setTag(0);

                } else if (timeValue == 95) {
                    // At 95 only one step above exists, so the window is 93..96 with tags -2..1.
                    nearestTimeBtn1.setText(HelperUtils.formatMinutesToTime((timeValue - 2) * 15));
                    nearestTimeBtn1.setTag(-2);
                    nearestTimeBtn2.setText(HelperUtils.formatMinutesToTime((timeValue - 1) * 15));
                    nearestTimeBtn2.setTag(-1);
                    nearestTimeBtn3.setText(HelperUtils.formatMinutesToTime((timeValue + 0) * 15));
                    nearestTimeBtn3.setTag(0);
                    nearestTimeBtn4.setText(HelperUtils.formatMinutesToTime((timeValue + 1) * 15));
                    nearestTimeBtn4.setTag(1);
                }

                // Shown after the buttons are filled; this also disables the main controls until
                // the overlay is hidden.
                showDialog(timeRangeOffsetDialog, View.VISIBLE);
            }
        });

        // Stored minutes are converted to slider units by dividing by 15 and truncating, e.g. 1290
        // minutes gives 86.
        rangeSeekBar.setSelectedMaxValue((int) (HelperUtils.getMaxMinute() / 15.0f));
        rangeSeekBar.setSelectedMinValue((int) (HelperUtils.getMinMinute() / 15.0f));

        // Add to layout
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // 293, -7 and 86 are density-independent pixel sizes, converted to pixels with the display
        // density.
        int width = (int) (293 * scale);
        RelativeLayout parent_layout = ((RelativeLayout) mBackground.findViewById(R.id.parentLayout));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_LEFT, R.id.usingDeviceTimeRange);
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.usingDeviceTimeRange);
        params.topMargin = (int) (-7 * scale);
        params.leftMargin = (int) (86 * scale);
        // The insert position is the index of timeOffsetDialog within mBackground; a child
        // inserted at an index is drawn before the child that held it.
        parent_layout.addView(rangeSeekBar, mBackground.indexOfChild(timeOffsetDialog), params);
    }

    @Override
    public void initListeners() {

        // Shared by every button of the popup and both overlays: the switch sets a step offset or
        // runs an action, and the block after it applies the offset to whichever control opened an
        // overlay.
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stays 0 for action buttons, so the block after the switch changes no value for
                // them.
                int timeOffset = 0;
                switch (v.getId()) {

                    case R.id.nearestTimeBtn1:
                    case R.id.nearestTimeBtn2:
                    case R.id.nearestTimeBtn3:
                    case R.id.nearestTimeBtn4:
                        // The tags were set as Integer step offsets by the thumb long-click
                        // listener.
                        timeOffset = (Integer) v.getTag();
                        break;

                    case R.id.btnSafeSitesList:
                        ((BaseActivity) mContext).showWhiteListPopup();
                        break;

                    case R.id.btnDirAccess:
                        ((BaseActivity) mContext).showDirAccessSettingsPopup();
                        // The popup closes after handing off to the next popup; the safe sites,
                        // language and statistics actions leave it open.
                        dismiss();
                        break;

                    case R.id.btnChangePass:
                        ((BaseActivity) mContext).showChangePassPopup();
                        dismiss();
                        break;

                    case R.id.btnTimeSettingsSave:
                        saveTimeSettings();
                        break;

                    case R.id.btnTimeSettingsClose:
                        dismiss();
                        break;

                    // Tapping either overlay background hides that overlay; hiding clears both
                    // long-press targets, so the block below then changes nothing.
                    case R.id.timeDialogInParentSettingsBgBtn:
                        showDialog(timeOffsetDialog, View.GONE);
                        break;

                    // Offsets are in slider steps: one step is 15 minutes, two steps are 30.
                    case R.id.minus15MinBtn:
                        timeOffset = -1;
                        break;

                    case R.id.plus15MinBtn:
                        timeOffset = 1;
                        break;

                    case R.id.minus30MinBtn:
                        timeOffset = -2;
                        break;

                    case R.id.plus30MinBtn:
                        timeOffset = 2;
                        break;

                    case R.id.nearestTimeDialogBgBtn:
                        showDialog(timeRangeOffsetDialog, View.GONE);
                        break;

                    case R.id.btnChangeLanguage:
                        ((BaseActivity) mContext).showLanguagesPopup();
                        break;

                    case R.id.btnShowStatistics:
                        ((BaseActivity) mContext).showStatisticsPopup();
                        break;


                }

                // SeekBar.setProgress clamps to 0..max, so e.g. +2 on a max session progress of 10
                // stops at 11. The change fires onProgressChanged, which refreshes the label.
                if (seekBarLongPressOn != null) {
                    if (seekBarLongPressOn.equals(maxSesionTimeSeekBar)) {
                        maxSesionTimeSeekBar.setProgress(maxSesionTimeSeekBar.getProgress() + timeOffset);
                    } else if (seekBarLongPressOn.equals(minPauseTimeSeekBar)) {
                        minPauseTimeSeekBar.setProgress(minPauseTimeSeekBar.getProgress() + timeOffset);
                    }

                } else if (thumbClickOn != null) {
                    // For a thumb, the new value is written, both labels are refreshed and the
                    // overlay is closed, which also clears thumbClickOn.
                    if (thumbClickOn == RangeSeekBar.Thumb.MAX) {
                        rangeSeekBar.setSelectedMaxValue(rangeSeekBar.getSelectedMaxValue()
                                + timeOffset);

                        updateRangeInfoTexts();
                        showDialog(timeRangeOffsetDialog, View.GONE);
                    } else {
                        rangeSeekBar.setSelectedMinValue(rangeSeekBar.getSelectedMinValue()
                                + timeOffset);

                        updateRangeInfoTexts();
                        showDialog(timeRangeOffsetDialog, View.GONE);
                    }
                }
            }
        };

        btnSave.setOnClickListener(clickListener);
        btnSafeSites.setOnClickListener(clickListener);
        btnDirAccess.setOnClickListener(clickListener);
        btnChangePass.setOnClickListener(clickListener);
        btnChangeLanguage.setOnClickListener(clickListener);
        btnShowStatistics.setOnClickListener(clickListener);
        btnClose.setOnClickListener(clickListener);

        timeOffsetDialogPlus15minBtn.setOnClickListener(clickListener);
        timeOffsetDialogPlus30minBtn.setOnClickListener(clickListener);
        timeOffsetDialogMinus15minBtn.setOnClickListener(clickListener);
        timeOffsetDialogMinus30minBtn.setOnClickListener(clickListener);

        nearestTimeBtn1.setOnClickListener(clickListener);
        nearestTimeBtn2.setOnClickListener(clickListener);
        nearestTimeBtn3.setOnClickListener(clickListener);
        nearestTimeBtn4.setOnClickListener(clickListener);
        nearestTimeDialogBgBtn.setOnClickListener(clickListener);
        TimeDialogInParensSettingsBgBtn.setOnClickListener(clickListener);

        // Returning false leaves the long click unconsumed by this listener.
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                seekBarLongClick((SeekBar) v);
                return false;
            }
        };

        SeekBar.OnSeekBarChangeListener onDragListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Only the label of the bar that moved is refreshed, for drags and for offsets set in
            // code alike.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                switch (seekBar.getId()) {
                    case R.id.minPauseTimeSeekBar:
                        updateMinPauseUnfoText();
                        break;

                    case R.id.maxSessionTimeSeekBar:
                        updateMaxSessionUnfoText();
                        break;
                }
            }
        };

        maxSesionTimeSeekBar.setOnSeekBarChangeListener(onDragListener);
        maxSesionTimeSeekBar.setOnLongClickListener(onLongClickListener);
        minPauseTimeSeekBar.setOnSeekBarChangeListener(onDragListener);
        minPauseTimeSeekBar.setOnLongClickListener(onLongClickListener);
    }

    /**
     * Records the pressed bar first so that the next offset click knows which bar to change.
     */
    private void seekBarLongClick(SeekBar seekBar) {
        seekBarLongPressOn = seekBar;

        // Диалог не открывается для текстов диапазона.
        if (seekBar.getId() != R.id.maxRangeTimeInfoText && seekBar.getId() != R.id.minRangeTimeInfoText) {
            showDialog(timeOffsetDialog, View.VISIBLE);
        }
    }

    /**
     * GONE resets both long-press targets and re-enables the main controls; any other visibility
     * disables them, so only the overlay's own buttons stay usable.
     */
    private void showDialog(final RelativeLayout dialog, int visibility) {
        dialog.setVisibility(visibility);

        if (visibility == View.GONE) {
            thumbClickOn = null;
            seekBarLongPressOn = null;

            setEnabledElements(true);

        } else {
            setEnabledElements(false);
        }
    }

    /**
     * The session and pause values are saved first, then the unlock time, then the range bounds;
     * after that the activity is notified and the popup closes.
     */
    private void saveTimeSettings() {
        HelperUtils.setMaxSessionTime(getMaxSessionTimeValue(), mContext);
        HelperUtils.setMaxPauseTime(getMinPauseTimeValue(), mContext);

        // Slider units become minutes of the day, e.g. 86 gives 1290.
        int maxMinutes = (rangeSeekBar.getSelectedMaxValue() * 15);

        Calendar unlock_time = HelperUtils.getUnlockTime();
        Calendar time = Calendar.getInstance();
        int unlock_time_minute = unlock_time.get(Calendar.HOUR_OF_DAY) * 60
                + unlock_time.get(Calendar.MINUTE);
        int curr_time_minute = time.get(Calendar.HOUR_OF_DAY) * 60
                + time.get(Calendar.MINUTE);

        // When the new range end is at or before the current minute of the day, the unlock time
        // becomes getNightTime() plus maxMinutes, multiplied by 60 * 1000; otherwise it is set to
        // the current time in milliseconds.
        if (maxMinutes <= curr_time_minute)
            HelperUtils.setUnlockTime((HelperUtils.getNightTime() + maxMinutes) * 60 * 1000);
        else
            HelperUtils.setUnlockTime(Calendar.getInstance().getTimeInMillis());

        // Both bounds are saved as minutes of the day, i.e. slider units times 15.
        HelperUtils.setMaxMinute(maxMinutes, mContext);
        HelperUtils.setMinMinute(rangeSeekBar.getSelectedMinValue() * 15, mContext);

        ((BaseActivity) mContext).onTimeUpdate();

        dismiss();
    }

    private void updateMaxSessionUnfoText() {
        maxSessionTimeInfoText.setText(HelperUtils.formatMinutesToTime(getMaxSessionTimeValue()));
    }

    private void updateMinPauseUnfoText() {
        minPauseTimeInfoText.setText(HelperUtils.formatMinutesToTime((getMinPauseTimeValue())));
    }

    /**
     * Both labels show slider units times 15 as a formatted time, e.g. 32 and 80 become 480 and
     * 1200 minutes.
     */
    private void updateRangeInfoTexts() {
        minRangeTimeInfoText.setText(HelperUtils.formatMinutesToTime(rangeSeekBar
                .getSelectedMinValue() * 15));
        maxRangeTimeInfoText.setText(HelperUtils.formatMinutesToTime(rangeSeekBar
                .getSelectedMaxValue() * 15));
    }

    /**
     * Progress 0..11 maps to 15..180 minutes, so a session is never shorter than 15 minutes.
     */
    private int getMaxSessionTimeValue() {
        return (maxSesionTimeSeekBar.getProgress() + 1) * 15;
    }

    /**
     * Progress 0..12 maps to 0..180 minutes, so a pause of zero is allowed.
     */
    private int getMinPauseTimeValue() {
        return (minPauseTimeSeekBar.getProgress()) * 15;
    }

    /**
     * Only direct children of popup_bg_layout that are Button, SeekBar or RangeSeekBar are
     * changed; nested views and other view types keep their state.
     */
    private void setEnabledElements(boolean enabled) {
        ViewGroup relativeLayout = (ViewGroup) findViewById(R.id.popup_bg_layout);
        int childCount = relativeLayout.getChildCount();

        for (int index = 0; index < childCount; index++) {
            View child = relativeLayout.getChildAt(index);

            if (child instanceof Button) {
                child.setEnabled(enabled);
            }

            if (child instanceof SeekBar) {
                child.setEnabled(enabled);
            }

            if (child instanceof RangeSeekBar) {
                child.setEnabled(enabled);
            }
        }
    }

    /**
     * Looks up every view, applies the app font to the labelled buttons and texts, and loads the
     * stored session and pause values into the seek bars.
     */
    @Override
    public void initElements() {
        Typeface typeface = IKidsApplication.getApplication(mContext).getFont();

        btnSave = (Button) findViewById(R.id.btnTimeSettingsSave);
        btnSave.setTypeface(typeface);

        btnSafeSites = (Button) findViewById(R.id.btnSafeSitesList);
        btnSafeSites.setTypeface(typeface);

        btnDirAccess = (Button) findViewById(R.id.btnDirAccess);
        btnDirAccess.setTypeface(typeface);

        btnChangePass = (Button) findViewById(R.id.btnChangePass);
        btnChangePass.setTypeface(typeface);

        btnChangeLanguage = findViewById(R.id.btnChangeLanguage);
        // The language and statistics entries are looked up as plain Views; their text is held in
        // separate Buttons, button1 and button2, which receive the font.
        Button languageLabel = (Button) findViewById(R.id.button1);
        languageLabel.setTypeface(typeface);

        btnShowStatistics = findViewById(R.id.btnShowStatistics);
        Button statisticsLabel = (Button) findViewById(R.id.button2);
        statisticsLabel.setTypeface(typeface);

        btnClose = (Button) findViewById(R.id.btnTimeSettingsClose);
        btnClose.setTypeface(typeface);

        maxSesionTimeSeekBar = (SeekBar) findViewById(R.id.maxSessionTimeSeekBar);
        minPauseTimeSeekBar = (SeekBar) findViewById(R.id.minPauseTimeSeekBar);

        maxSessionTimeInfoText = (TextView) findViewById(R.id.maxSessionTimeInfoText);
        maxSessionTimeInfoText.setTypeface(typeface);

        // 23 - 12 gives a max progress of 11, the top of the 15..180 minute session range.
        maxSesionTimeSeekBar.setMax(23 - 12);
        minPauseTimeSeekBar.setMax(12);

        // Reverses getMaxSessionTimeValue: e.g. 60 stored minutes gives 60 / 15 - 1 = 3, and (3 +
        // 1) * 15 reads back as 60.
        maxSesionTimeSeekBar.setProgress((int) (HelperUtils.getMaxSessionTime() / 15.0f) - 1);
        // Reverses getMinPauseTimeValue: e.g. 45 stored minutes gives progress 3.
        minPauseTimeSeekBar.setProgress((int) (HelperUtils.getMaxPauseTime() / 15.0f));

        mBuildVersionText = (TextView) findViewById(R.id.build_version);
        mBuildVersionText.setTypeface(typeface);
        mBuildVersionText.setText("Build " + HelperUtils.getVersion());

        minPauseTimeInfoText = (TextView) findViewById(R.id.minPauseInfoText);
        minPauseTimeInfoText.setTypeface(typeface);

        minRangeTimeInfoText = (TextView) findViewById(R.id.minRangeTimeInfoText);
        minRangeTimeInfoText.setTypeface(typeface);
        maxRangeTimeInfoText = (TextView) findViewById(R.id.maxRangeTimeInfoText);
        maxRangeTimeInfoText.setTypeface(typeface);

        timeOffsetDialog = (RelativeLayout) findViewById(R.id.dialogInParentSettings);
        timeOffsetDialogPlus15minBtn = (Button) findViewById(R.id.plus15MinBtn);
        timeOffsetDialogPlus30minBtn = (Button) findViewById(R.id.plus30MinBtn);
        timeOffsetDialogMinus15minBtn = (Button) findViewById(R.id.minus15MinBtn);
        timeOffsetDialogMinus30minBtn = (Button) findViewById(R.id.minus30MinBtn);

        timeRangeOffsetDialog = (RelativeLayout) findViewById(R.id.nearestTimeDialogInParentSettings);
        nearestTimeBtn1 = (Button) findViewById(R.id.nearestTimeBtn1);
        nearestTimeBtn2 = (Button) findViewById(R.id.nearestTimeBtn2);
        nearestTimeBtn3 = (Button) findViewById(R.id.nearestTimeBtn3);
        nearestTimeBtn4 = (Button) findViewById(R.id.nearestTimeBtn4);

        nearestTimeDialogBgBtn = (ImageView) findViewById(R.id.nearestTimeDialogBgBtn);
        TimeDialogInParensSettingsBgBtn = (ImageView) findViewById(R.id.timeDialogInParentSettingsBgBtn);

        // Each message's obj must be a SeekBar, since it is cast and passed on as the long-pressed
        // bar.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                seekBarLongClick((SeekBar) msg.obj);
            }
        };
    }
}
