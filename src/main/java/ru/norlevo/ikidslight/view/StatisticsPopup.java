/*
 * A full-screen dialog plots the total played time per day, over the last mShowDays days including
 * today, as one blue series on a statisticsView. It follows the same single-instance lifecycle as
 * the other popups. showPopup builds or reuses the dialog, the dismiss listener clears mInstance,
 * and only the close button closes it. loadStatisticsByCategories queries per-day sums, then walks
 * each day number from the earliest day with data up to today. For each day it adds one axis label
 * and one value in seconds.
 */
package ru.norlevo.ikidslight.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.ScreenElements.graphSeries;
import ru.norlevo.ikidslight.ScreenElements.statisticsView;
import ru.norlevo.ikidslight.data.StatisticsValue;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.interfaces.BaseDialogInterface;


public class StatisticsPopup extends Dialog implements View.OnClickListener, BaseDialogInterface {

    /**
     * Static and shared, so showPopup can tell whether the caller's context differs from the one
     * the live dialog was built with.
     */
    private static Context mContext;
    private RelativeLayout mBackground;
    private Button btnClose;
    private statisticsView mStatisticsView;
    private Toast mPopupMessage;
    /**
     * The live, not yet dismissed dialog, or null; set by the constructor and cleared on dismiss.
     */
    private static StatisticsPopup mInstance;

    public void onClick(View view) {
    }

    public void showPopupMessage(int id) {
        mPopupMessage.setText(id);
        mPopupMessage.show();
    }

    @Override
    public void cancel() {
        // ignored: the dialog is closed only with the close button
    }

    private StatisticsPopup(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mContext = context;
        // Must come before setContentView, as Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.statistics);
        mInstance = this;
        if (mPopupMessage == null) {
            mPopupMessage = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
            mPopupMessage.setDuration(Toast.LENGTH_LONG);
        }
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
     * The same context reuses and re-shows the live dialog without reloading its data; any other
     * context, or no live dialog, builds a new one that replaces mInstance.
     */
    public static void showPopup(Context context) {
        if (mInstance == null) {
            new StatisticsPopup(context);
        } else {
            if (!mContext.equals(context)) {
                new StatisticsPopup(context);
            }
        }
        mInstance.show();
    }

    public void initElements() {
        mBackground = (RelativeLayout) findViewById(R.id.popup_bg_layout);
        if (mBackground != null) {
            mBackground.setBackgroundResource(R.drawable.bg);
        }
        IKidsApplication.getApplication(mContext).getFont();
        RelativeLayout mainPanel = (RelativeLayout) findViewById(R.id.statistics_main);
        btnClose = (Button) findViewById(R.id.btnClose);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The chart view is created in code and stretched over the statistics_main panel; it must
        // exist before loading, which adds points to it.
        mStatisticsView = new statisticsView(mContext);
        mStatisticsView.setOnClickListener(this);
        mainPanel.addView(mStatisticsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadStatisticsByCategories();

    }

    public void initListeners() {

    }


    private void loadStatisticsByCategories() {

        try {
            Dao<StatisticsValue, Integer> st_dao = HelperUtils.getDatabaseHelper().getStatisticDao();
            long today = System.currentTimeMillis() / (24L * 3600L * 1000L);
            // Example: with today = 19000 and mShowDays = 7, last_date = 18994, so the query
            // covers 18994..19000, seven days including today.
            long last_date = today - mShowDays + 1;
            GenericRawResults<String[]> rawResults =
                    st_dao.queryRaw("select * from " +
                            "(select started_date,sum(played) from StatisticsValue where " +
                            String.format("started_date>=%d", (int) last_date) +
                            " group by started_date) order by started_date");

            // Rows are ordered by day ascending: [0] is the day number, [1] is the summed played
            // milliseconds, both as strings.
            List<String[]> results = rawResults.getResults();

            if (results.size() != 0) {
                graphSeries g_series = new graphSeries(mContext, Color.BLUE);
                // The axis starts at the earliest day that has data, not at last_date. If the
                // first row is today - 3, the chart has four points.
                long minimal_date = Integer.parseInt(results.get(0)[0]);
                mStatisticsView.setFirstDate(minimal_date);
                // UTC formatting matches how day numbers are derived from the millisecond clock,
                // so each number maps to its own calendar date.
                SimpleDateFormat sdf = new SimpleDateFormat("d.MM");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The last two days get the localized "today" and "yesterday" labels; older days
                // get a "d.MM" label.
                for (long i = minimal_date; i <= today; i++) {
                    if (i == today) {
                        mStatisticsView.addCoordinate(mContext.getResources().getString(R.string.today));
                    } else if (i == today - 1) {
                        mStatisticsView.addCoordinate(mContext.getResources().getString(R.string.yesterday));
                    } else {
                        // Older days are labelled "d.MM" from the day's millisecond time,
                        // formatted in UTC, in which the day numbers are counted.
                        long cur_date = i * 24L * 3600L * 1000L + 3600L;
                        mStatisticsView.addCoordinate(sdf.format(cur_date));
                    }
                    boolean is_founded = false;
                    // Grouping by started_date yields at most one row per day, so each day adds
                    // exactly one value. The values stay aligned with the coordinates added just
                    // above.
                    for (String[] resultArray : results) {
                        if (Integer.parseInt(resultArray[0]) == i) {
                            g_series.addValue(Integer.parseInt(resultArray[1]) / 1000);
                            is_founded = true;
                        }
                    }
                    // Days without any recorded play still get a point, with the value 0.
                    if (!is_founded)
                        g_series.addValue(0);
                }
                // The series is added only when rows exist; with no rows the chart gets no
                // coordinates and no series.
                mStatisticsView.addSeries(g_series);
            }
        } catch (SQLException ex) {
            Log.e("Load stats", ":", ex);
        }


    }


    static final int maxPointsNum = 11;
    /**
     * Number of days shown, including today; it sets the lower bound of the query.
     */
    public static final int mShowDays = 7;


}
