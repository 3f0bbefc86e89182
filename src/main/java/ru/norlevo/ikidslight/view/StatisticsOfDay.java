/*
 * A full-screen dialog lists, for one day number, each package's total played time from the
 * StatisticsValue table, most played first. Each row shows the package's icon, its label and an
 * hours/minutes/seconds string. showPopup is the only way in. The private constructor builds the
 * window, stores itself in the static mInstance and calls initElements, which sets the caption and
 * fills the list once through loadStatistics. The dismiss listener clears mInstance, so the next
 * showPopup builds a fresh dialog. Outside touches and the back key do not close it; only the
 * close button does.
 */
package ru.norlevo.ikidslight.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.List;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.ScreenElements.angleTextView;
import ru.norlevo.ikidslight.ScreenElements.statisticsView;
import ru.norlevo.ikidslight.data.StatisticsValue;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.interfaces.BaseDialogInterface;


public class StatisticsOfDay extends Dialog implements View.OnClickListener, BaseDialogInterface {

    /**
     * Static, so it is shared by every instance; showPopup compares it with the caller's context
     * to decide whether the live dialog can be reused.
     */
    private static Context mContext;
    private RelativeLayout mBackground;
    private Button btnClose;
    private statisticsView mStatisticsView;
    private Toast mPopupMessage;
    /**
     * The dialog that is built and not yet dismissed, or null; the constructor sets it and the
     * dismiss listener clears it.
     */
    private static StatisticsOfDay mInstance;
    /**
     * Day number (milliseconds since the epoch divided by one day) whose rows are shown; it is
     * cast to int when put into the query.
     */
    private long mDate;
    private String mCaption;

    public void onClick(View view) {
    }

    /**
     * Reuses one Toast, so a new message replaces the text of one still showing instead of
     * queueing behind it.
     */
    public void showPopupMessage(int id) {
        mPopupMessage.setText(id);
        mPopupMessage.show();
    }

    @Override
    public void cancel() {
        // ignored: the dialog is closed only with the close button
    }

    private StatisticsOfDay(Context context, long date, String caption) {
        // Translucent full-screen theme without a title, so the layout's own background covers the
        // screen.
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mContext = context;
        mDate = date;
        mCaption = caption;
        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.statistics_day);
        // Registered here so showPopup can call show on mInstance right after `new` without
        // keeping the returned reference.
        mInstance = this;
        if (mPopupMessage == null) {
            mPopupMessage = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
            mPopupMessage.setDuration(Toast.LENGTH_LONG);
        }
        // Clearing mInstance on dismiss makes the next showPopup rebuild the dialog; cancelling
        // the toast stops a pending message from outliving the dialog.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mInstance = null;
                mPopupMessage.cancel();
            }
        });
        initElements();
        initListeners();
    }

    /**
     * With no live dialog, or a different context, a new dialog is built and replaces mInstance.
     * With the same context the live dialog is shown again as it is, keeping the date and caption
     * it was built with.
     */
    public static void showPopup(Context context, long date, String caption) {
        if (mInstance == null) {
            new StatisticsOfDay(context, date, caption);
        } else {
            if (!mContext.equals(context)) {
                new StatisticsOfDay(context, date, caption);
            }
        }
        // Never null here, because every branch that had no usable instance has just run the
        // constructor, which sets it.
        mInstance.show();
    }

    public void initElements() {
        mBackground = (RelativeLayout) findViewById(R.id.popup_bg_layout);
        if (mBackground != null) {
            mBackground.setBackgroundResource(R.drawable.bg);
        }
        IKidsApplication.getApplication(mContext).getFont();
        RelativeLayout main = (RelativeLayout) findViewById(R.id.statistics_main);
        btnClose = (Button) findViewById(R.id.btnClose);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        angleTextView tv = (angleTextView) findViewById(R.id.textView2);
        tv.setText(mCaption);

        // Runs once, during construction, so the list is a snapshot taken when the dialog was
        // built and is not refreshed by a later show.
        loadStatistics();

    }

    public void initListeners() {

    }


    private void loadStatistics() {

        try {
            Dao<StatisticsValue, Integer> st_dao = HelperUtils.getDatabaseHelper().getStatisticDao();
            long today = System.currentTimeMillis() / (24L * 3600L * 1000L);
            long last_date = today - 14;
            // The inner select sums played per package_name for the one day; the outer select
            // orders by that sum, largest first. Each row comes back as strings: [0] package name,
            // [1] total played.
            GenericRawResults<String[]> rawResults =
                    st_dao.queryRaw("select * from " +
                            "(select package_name,sum(played) as ptime from StatisticsValue where " +
                            String.format("started_date=%d", (int) mDate) +
                            " group by package_name) order by ptime desc");

            List<String[]> results = rawResults.getResults();

            // With no rows the list container is left as the layout defines it.
            if (results.size() != 0) {
                PackageManager packageManager = mContext.getPackageManager();
                LinearLayout my_list = (LinearLayout) findViewById(R.id.line_info_app);
                LayoutInflater lf = getLayoutInflater();
                // Unit labels are read once, outside the loop; they are appended after each
                // number.
                String secs = mContext.getResources().getString(R.string.sec);
                String mins = mContext.getResources().getString(R.string.min);
                String hours = mContext.getResources().getString(R.string.ch);
                for (String[] resultArray : results) {
                    View one_line = lf.inflate(R.layout.time_of_app_row, null);
                    ImageView iv = (ImageView) one_line.findViewById(R.id.imageView);
                    TextView tv = (TextView) one_line.findViewById(R.id.textView);
                    // "Internet" is not an installed package, so it gets a fixed folder icon and
                    // its own name instead of a PackageManager lookup.
                    if (resultArray[0].equals("Internet")) {
                        iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.internet_folder));
                        tv.setText(resultArray[0]);
                    } else {
                        ApplicationInfo appInfo;
                        try {
                            appInfo =
                                    packageManager.getApplicationInfo(resultArray[0], 0);
                            iv.setImageDrawable(packageManager.getApplicationIcon(appInfo));
                            tv.setText(packageManager.getApplicationLabel(appInfo));
                        } catch (PackageManager.NameNotFoundException ex) {
                            // A package that is no longer installed is skipped; its inflated row
                            // is never added to the list.
                            continue;
                        }
                    }
                    TextView tv2 = (TextView) one_line.findViewById(R.id.textView2);
                    // The sum is in milliseconds and must fit in an int for parseInt; dividing
                    // gives whole seconds.
                    int time = Integer.parseInt(resultArray[1]) / 1000;
                    String time_str = String.format("%d %s", (time % 60), secs);
                    // calculate minuts
                    if (time >= 60) {
                        // Example: 3725000 ms gives time 3725; seconds 3725 % 60 = 5; minutes
                        // (3725 / 60) % 60 = 2; hours 3725 / 3600 = 1. The text then reads "1
                        // hours-label 2 minutes-label 5 seconds-label".
                        time_str = String.format("%d %s ", (time / 60) % 60, mins) + time_str;
                    }
                    // calculate hours
                    if (time >= 60 * 60) {
                        time_str = String.format("%d %s ", (time / (60 * 60)), hours) + time_str;
                    }
                    tv2.setText(time_str);
                    my_list.addView(one_line);

                }
            }
        } catch (SQLException ex) {
            // On a database error the failure is only logged, and the dialog still opens with
            // whatever rows were added before it.
            Log.e("Load stats", ":", ex);
        }


    }


    static final int maxPointsNum = 11;


}
